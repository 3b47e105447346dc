package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.languages.IIncludeInfo;
import com.bea.wlw.lang.StructureCode;

/**
 * The nodes of a statically included file. Its children lie in the included file's token
 * stream; it takes no part in the page's structure tree.
 */
public class IncludedFile extends JspParentNode {
    /**
     * This is public and set by whoever builds the node; getIncludeTokenStream throws
     * NullPointerException while it is unset.
     */
    public IIncludeInfo _includeInfo;

    public ITokenStream getIncludeTokenStream() {
        return _includeInfo.getTokenStream();
    }

    public int getNodeType() {
        // Code 11: getChildAt skips nodes with this code, and Directive.getIncludeInfo stops at
        // them.
        return 11;
    }

    public StructureCode getStructureCode() {
        return null;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent) {
        // No structure node is made, and the children are not visited either.
        return null;
    }
}
