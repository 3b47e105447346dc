/*
 * Marks a JSP expression node of type 5. Code.getCodeText strips the <%= prefix and %> suffix from
 * its single token, and a missing suffix leaves the text as it is.
 */
package javelin.jsp.ast;

import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * A JSP expression, &lt;%= ... %&gt;.
 */
public class Expression extends Code {
    public Expression(IIncludeInfo info) {
        super(info);
    }

    public int getNodeType() {
        return 5;
    }

    protected String getPrefix() {
        return "<%=";
    }

    protected String getSuffix() {
        return "%>";
    }

    public StructureCode getStructureCode() {
        return JspStructureX.Expression;
    }
}
