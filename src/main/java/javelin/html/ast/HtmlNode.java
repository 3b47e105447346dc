package javelin.html.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.languages.jsp.IStructureAstNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the HTML tree nodes. A node's children are its structure children: HTML nodes
 * and, inside a JSP page, the JSP nodes that stand between them.
 */
public abstract class HtmlNode extends AstNode implements IStructureAstNode
{
    private IStructureAstNode _structureParent;
    /**
     * getChildren and getStructureChildren return this one list, so a child added through either
     * shows up in both.
     */
    private final List _children = new ArrayList();

    public void setFirstToken(IToken token)
    {
        _first = token;
    }

    public void setLastToken(IToken token)
    {
        _last = token;
    }

    public List<IAstNode> getChildren()
    {
        return _children;
    }

    public List getStructureChildren()
    {
        return _children;
    }

    public void addStructureChild(IStructureAstNode child)
    {
        _children.add(child);
    }

    public IStructureAstNode getStructureParent()
    {
        return _structureParent;
    }

    public void setStructureParent(IStructureAstNode parent)
    {
        _structureParent = parent;
    }

    public IAstNode getParent()
    {
        // The AST parent is the structure parent, which inside a JSP page may be a JSP node. It is
        // null for a root.
        return _structureParent;
    }

    /**
     * Adds a node of this node's structure code under parent (the root has none) and builds the
     * children's structure beneath it.
     */
    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        IStructureNode me = builder.createNode(getStructureCode(), this);
        // A root with no parent gets a structure node that is added nowhere.
        if (parent != null)
            builder.addChild(parent, me);
        // Children are built in list order, so an element's attribute list comes before its
        // content.
        for (int i = 0; i < _children.size(); i++)
            ((IStructureAstNode)_children.get(i)).createStructure(ast, builder, me);
        return me;
    }
}
