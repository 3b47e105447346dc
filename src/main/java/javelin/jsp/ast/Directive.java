package javelin.jsp.ast;

import com.bea.compiler.ITokenStream;
import com.bea.compiler.jsp.JspStructureX;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * A directive, &lt;%@ name attributes %&gt;. An include directive holds the included file.
 */
public class Directive extends TagElement {
    public Directive(ITokenStream tokenStream) {
        super(tokenStream);
    }

    public int getNodeType() {
        return 3;
    }

    public StructureCode getStructureCode() {
        return JspStructureX.Directive;
    }

    /** A directive read from an included file lies below that file's node. */
    public IIncludeInfo getIncludeInfo() {
        // The walk goes through all ancestors, so the nearest IncludedFile wins for nested
        // includes; a null result means the directive is in the page itself.
        for (JspNode node = _parent; node != null; node = node._parent) {
            if (node.getNodeType() == 11)
                return ((IncludedFile) node)._includeInfo;
        }
        return null;
    }
}
