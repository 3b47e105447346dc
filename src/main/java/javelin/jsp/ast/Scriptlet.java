/*
 * JSP scriptlet node: a Code element delimited by <% and %>, reported as a Scriptlet structure
 * node and built from the include info given to its constructor.
 */
package javelin.jsp.ast;

import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

public class Scriptlet extends Code {
    public Scriptlet(IIncludeInfo info) {
        super(info);
    }

    public int getNodeType() {
        return 6;
    }

    protected String getPrefix() {
        return "<%";
    }

    protected String getSuffix() {
        return "%>";
    }

    public StructureCode getStructureCode() {
        return JspStructureX.Scriptlet;
    }
}
