/*
 * Splits an EL function's signature, such as "java.lang.String concat(java.lang.String, int[])",
 * into its return type, method name and parameter types as soon as the object is built. A
 * signature that does not parse leaves all three parts null, and isValidSignature reports that.
 * write and read carry only the name, class and signature; read gets the parts back by parsing
 * again.
 */
package javelin.jsp.tag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.FunctionInfo;

/**
 * An EL function of a tag library with its signature taken apart:
 * "ReturnType methodName(ParamType, ...)".
 */
public class FunctionInfoEx extends FunctionInfo
{
    /**
     * These three are set together at the end of parseSignature, or all of them stay null.
     */
    private String   _returnType;
    private String   _methodName;
    private String[] _parameterTypes;

    public FunctionInfoEx(String name, String functionClass, String signature)
    {
        super(name, functionClass, signature);
        parseSignature(signature);
    } // ctor

    /**
     * Leaves the method name null when the signature is not of the form
     * "Type name(Type, ...)".
     */
    private void parseSignature(String signature)
    {
        if (signature == null) {
            return;
        }
        signature = signature.trim();
        int open = signature.indexOf('(');
        if (open == -1 || !signature.endsWith(")")) {
            return;
        }
        // The text before "(" must split on whitespace into exactly two tokens, so "int f()"
        // passes while "static int f()" and "f()" do not.
        StringTokenizer head = new StringTokenizer(signature.substring(0, open));
        if (head.countTokens() != 2) {
            return;
        }
        String returnType = head.nextToken();
        String methodName = head.nextToken();
        if (!isTypeName(returnType) || !isJavaName(methodName)) {
            return;
        }

        List params = new ArrayList();
        // "(int, java.lang.String)" yields "int" and "java.lang.String", and an empty or blank
        // list gives an empty array. The -1 limit keeps a trailing empty part, so "(int,)" fails.
        String list = signature.substring(open + 1, signature.length() - 1).trim();
        if (list.length() > 0) {
            String[] parts = list.split(",", -1);
            for (int i = 0; i < parts.length; i++) {
                String param = parts[i].trim();
                if (!isTypeName(param)) {
                    return;
                }
                params.add(param);
            }
        }
        // The fields are assigned only after every part has passed, so a failure above never
        // leaves them half set.
        _returnType = returnType;
        _methodName = methodName;
        _parameterTypes = (String[])params.toArray(new String[params.size()]);
    } // parseSignature

    /**
     * A dotted Java name with any number of trailing "[]".
     */
    private static boolean isTypeName(String type)
    {
        // Brackets are stripped one pair at a time and the rest is trimmed each time, so "int []
        // []" reduces to "int".
        while (type.endsWith("[]")) {
            type = type.substring(0, type.length() - 2).trim();
        }
        // The -1 limit keeps the empty segments of "a..b" or "a.", and isJavaName then rejects
        // them.
        String[] parts = type.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            if (!isJavaName(parts[i])) {
                return false;
            }
        }
        return true;
    } // isTypeName

    private static boolean isJavaName(String name)
    {
        if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    } // isJavaName

    public boolean isValidSignature()
    {
        return _methodName != null;
    } // isValidSignature

    public String getReturnType()
    {
        return _returnType;
    } // getReturnType

    public String getMethodName()
    {
        return _methodName;
    } // getMethodName

    public String[] getParameterTypes()
    {
        return _parameterTypes;
    } // getParameterTypes

    public void write(ObjectOutputStream out) throws IOException
    {
        // Three objects go out in this order, and read must take them back in the same order.
        out.writeObject(getName());
        out.writeObject(getFunctionClass());
        out.writeObject(getFunctionSignature());
    } // write

    public static FunctionInfoEx read(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        String name = (String)in.readObject();
        String functionClass = (String)in.readObject();
        String signature = (String)in.readObject();
        return new FunctionInfoEx(name, functionClass, signature);
    } // read
} // class FunctionInfoEx
