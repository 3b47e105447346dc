package javelin.jsp.el21;

import javelin.jsp.tag.FunctionInfoEx;

/**
 * Represents a function that is referenced from an Expression
 * Language expression.
 */
public class ELFunction {

    /**
     * Creates an {@code ELFunction}.  The information
     * about the function can be set later through
     * {@link #setFunctionInfo}.
     *
     * @param prefix The prefix of the expression that qualifies the function.
     * @param localName The name of the function (without the qualifying prefix).
     */
    public ELFunction(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }

    /**
     * Returns the prefix of the expression that
     * qualifies the function.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the name of the function,
     * without the qualifying prefix.
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * @return The {@code FunctionInfoEx} or {@code null}.
     *
     * Information about the function.
     */
    public FunctionInfoEx getFunctionInfo() {
        return functionInfo;
    }

    /**
     * @param functionInfo The function to set.
     */
    public void setFunctionInfo(FunctionInfoEx functionInfo) {
        this.functionInfo = functionInfo;
    }

    /**
     * Functions with the same prefix and local name are equal only if both have no info attached,
     * or both have info with equal function class and name. If only one has info, they are not
     * equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ELFunction)) {
            return false;
        }
        ELFunction f = (ELFunction) o;
        boolean sameName = prefix.equals(f.prefix) && localName.equals(f.localName);
        if (functionInfo == f.functionInfo) {
            // identical
            return sameName;
        } else if (functionInfo != null && f.functionInfo != null) {
            return sameName
                    && functionInfo.getFunctionClass().equals(f.functionInfo.getFunctionClass())
                    && functionInfo.getName().equals(f.functionInfo.getName());
        }
        return false;
    }

    public int hashCode() {
        // The function class and name are XORed in only when info is present, which matches
        // equals. Note that setFunctionInfo changes the hash of an object that may already sit in
        // a set.
        int code = ((17 * prefix.hashCode()) ^ localName.hashCode());
        if (functionInfo == null) {
            return code;
        }
        return code ^ functionInfo.getFunctionClass().hashCode() ^
                functionInfo.getName().hashCode();
    }

    private String prefix;
    private String localName;
    private FunctionInfoEx functionInfo;
}
