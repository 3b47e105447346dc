package javelin.jsp.ast;

import com.bea.compiler.jsp.DOMStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * A JSP comment, &lt;%-- ... --%&gt;, or in a JSP document an XML comment; its text is never
 * parsed.
 */
public class Comment extends Code {
    public Comment(IIncludeInfo info) {
        super(info);
    }

    public int getNodeType() {
        return 8;
    }

    protected String getPrefix() {
        // The delimiters follow the lexeme's own opening, so one class serves both comment forms.
        return isXmlComment() ? "<!--" : "<%--";
    }

    protected String getSuffix() {
        return isXmlComment() ? "-->" : "--%>";
    }

    private boolean isXmlComment() {
        // This is worked out from the lexeme on each call; a token opening any other way counts as
        // a JSP comment.
        return getFirstToken().getLexeme().startsWith("<!--");
    }

    public StructureCode getStructureCode() {
        return DOMStructureX.Comment;
    }
}
