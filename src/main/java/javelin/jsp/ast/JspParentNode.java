/*
 * Keeps children as a singly linked list through each child's _parent and _next links, with first
 * and last pointers so that appending needs no walk. A separate, lazily made list of structure
 * children is what createChildStructure walks. The find methods descend from this node through
 * getChildAt, taking one covering child per level and skipping included files.
 */
package javelin.jsp.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSP node with children: the page, tag elements, CDATA sections and included files.
 */
public abstract class JspParentNode extends JspNode {

    private JspNode _firstChild;
    private JspNode _lastChild;
    private List _structureChildren;

    public void appendChild(JspNode child) {
        // The child must be detached, because no link is cleared here and a stale _next would
        // splice another list in.
        assert child._parent == null && child._next == null;
        child._parent = this;
        // An empty list takes the child as its first; otherwise the old last child links to it.
        if (_lastChild == null)
            _firstChild = child;
        else
            _lastChild._next = child;
        _lastChild = child;
    }

    public JspNode getFirstChild() {
        return _firstChild;
    }

    public JspNode getLastChild() {
        return _lastChild;
    }

    public List getChildren() {
        ArrayList ret = new ArrayList();
        for (JspNode child = _firstChild; child != null; child = child._next)
            ret.add(child);
        return ret;
    }

    public void addStructureChild(IStructureAstNode child) {
        if (_structureChildren == null)
            _structureChildren = new ArrayList();
        _structureChildren.add(child);
    }

    public List getStructureChildren() {
        // Until a structure child is added, the inherited empty list is returned.
        return _structureChildren == null ? super.getStructureChildren() : _structureChildren;
    }

    /** Builds the structure of every structure child under me. */
    protected void createChildStructure(IAst ast, IStructureBuilder builder, IStructureNode me) {
        if (_structureChildren == null)
            return;
        for (int i = 0; i < _structureChildren.size(); i++)
            ((IStructureAstNode) _structureChildren.get(i)).createStructure(ast, builder, me);
    }

    /**
     * The tag element whose tag (its first token) covers offset, innermost first; null if none.
     */
    public TagElement findTag(int offset) {
        TagElement found = null;
        for (JspNode node = this; node != null; node = node.getChildAt(offset)) {
            if (node instanceof TagElement) {
                TagElement element = (TagElement) node;
                // Only the first token is tested. For a start tag spanning 10 to 20, offset 15
                // matches and offset 25 in the body does not; deeper matches overwrite found.
                if (element.getFirstToken().getStartingOffset() <= offset
                    && offset < element.getFirstToken().getEndingOffset())
                    found = element;
            }
        }
        return found;
    }

    /** The nodes covering offset, from this node down to the innermost one. */
    public List getNodesAtOffset(int offset) {
        ArrayList ret = new ArrayList();
        // This node is always listed first, even for an offset outside it, since the loop never
        // tests it.
        for (JspNode node = this; node != null; node = node.getChildAt(offset))
            ret.add(node);
        return ret;
    }
}
