/*
 * Marks a declaration node of type 4. Code.getCodeText strips the <%! prefix and %> suffix from
 * its single token, and a missing suffix leaves the tail as it is.
 */
package javelin.jsp.ast;

import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * A JSP declaration, &lt;%! ... %&gt;.
 */
public class Declaration extends Code {
    public Declaration(IIncludeInfo info) {
        super(info);
    }

    public int getNodeType() {
        return 4;
    }

    protected String getPrefix() {
        return "<%!";
    }

    protected String getSuffix() {
        return "%>";
    }

    public StructureCode getStructureCode() {
        return JspStructureX.Declaration;
    }
}
