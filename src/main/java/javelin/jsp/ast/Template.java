package javelin.jsp.ast;

import com.bea.compiler.jsp.DOMStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * This is literal text with respect the JSP
 */
public class Template extends Code {

    public Template(IIncludeInfo info) {
        super(info);
    }

    /** true if this text is to be ignored. */
    public boolean ignored;

    protected String getPrefix() {
        // Literal text carries no delimiters, so prefix and suffix are empty.
        return "";
    }

    protected String getSuffix() {
        return "";
    }

    public int getNodeType() {
        return 7;
    }

    public StructureCode getStructureCode() {
        return DOMStructureX.Text;
    }
}
