package javelin.jsp.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ast.IJspNode;
import com.bea.languages.jsp.IStructureAstNode;
import com.bea.wlw.lang.StructureCode;

import java.util.Collections;
import java.util.List;

/**
 * Base class of the nodes of a JSP page tree. Nodes are linked to their parent and next sibling;
 * the structure parent is the node (JSP or template language) the structure tree hangs it under.
 */
public abstract class JspNode extends AstNode implements IJspNode, IStructureAstNode {

    /**
     * These links are package-private so that JspParentNode.appendChild can set them directly; a
     * node has at most one parent and one next sibling.
     */
    JspParentNode _parent;
    JspNode _next;
    private IStructureAstNode _structureParent;
    private boolean _unterminated;

    /** Node type code: 0 page, 2 action, 3 directive, 4 declaration, 5 expression, 6 scriptlet,
     *  7 template, 8 comment, 9 CDATA, 10 EL expression, 11 included file. */
    public abstract int getNodeType();

    public abstract StructureCode getStructureCode();

    /** Sets a single token as both first and last token. */
    public void setToken(IToken token) {
        // A single-token node, such as a Code, has the same first and last token.
        _first = token;
        _last = token;
    }

    public void setFirstToken(IToken token) {
        _first = token;
    }

    public void setLastToken(IToken token) {
        _last = token;
    }

    /** True while the node has no closing part (an action without end tag, an open CDATA). */
    public boolean isUnterminated() {
        return _unterminated;
    }

    public void setUnterminated(boolean unterminated) {
        _unterminated = unterminated;
    }

    public IAstNode getParent() {
        return _parent;
    }

    public IJspNode getParentNode() {
        return _parent;
    }

    public JspNode getNextSibling() {
        return _next;
    }

    /** Leaf nodes have no children. */
    public JspNode getFirstChild() {
        return null;
    }

    public List getChildren() {
        // This is the shared immutable empty list, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    public List getStructureChildren() {
        return Collections.EMPTY_LIST;
    }

    public void addStructureChild(IStructureAstNode child) {
        // Leaf nodes take no structure children.
        throw new UnsupportedOperationException();
    }

    public IStructureAstNode getStructureParent() {
        return _structureParent;
    }

    public void setStructureParent(IStructureAstNode parent) {
        _structureParent = parent;
    }

    /** The AST of the language nested in this node, if any. */
    public IAst getNestedAst() {
        return null;
    }

    /**
     * The innermost node at or below this one that covers offset and has the given structure
     * code; null if there is none. Included files are not entered, their offsets are another
     * file's.
     */
    public JspNode findNode(int offset, StructureCode code) {
        JspNode found = null;
        // The loop descends through one covering child per level, and a later match replaces an
        // earlier one, so the deepest match is returned.
        for (JspNode node = this; node != null; node = node.getChildAt(offset)) {
            // code must not be null; a node whose structure code is null never matches.
            if (code.equals(node.getStructureCode()))
                found = node;
        }
        return found;
    }

    /** The child covering offset, or null. */
    JspNode getChildAt(int offset) {
        for (JspNode child = getFirstChild(); child != null; child = child._next) {
            // Included files are skipped because their token offsets belong to another file's
            // text; the first covering child wins.
            if (child.getNodeType() != 11 && child.covers(offset))
                return child;
        }
        return null;
    }

    /** An unterminated node runs to the end of its text, so its end offset counts as inside. */
    boolean covers(int offset) {
        // A node still missing a token covers nothing.
        if (getFirstToken() == null || getLastToken() == null)
            return false;
        int end = getEndingOffset();
        // The range is half-open: a node from 10 to 20 covers 10 to 19, and covers 20 only when
        // unterminated, so an offset at the end of open text still finds it.
        return getStartingOffset() <= offset && (offset < end || (offset == end && isUnterminated()));
    }
}
