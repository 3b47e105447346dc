package javelin.css;

import com.bea.compiler.AstNode;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.languages.css.IStructureAstNode;
import com.bea.wlw.lang.StructureCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the style sheet tree nodes: a structure code, the child nodes, and the tokens the node
 * spans, whose text is the node value.
 */
public abstract class CSSAstNode extends AstNode implements IStructureAstNode
{
    private final StructureCode _structureCode;
    private final List<IAstNode> _children = new ArrayList<IAstNode>();

    /**
     * The tokens from the first to the last token, set when the parser ends the node.
     */
    protected List _tokens;

    protected CSSAstNode(StructureCode structureCode)
    {
        _structureCode = structureCode;
    }

    public StructureCode getStructureCode()
    {
        return _structureCode;
    }

    public List<IAstNode> getChildren()
    {
        return _children;
    }

    public void addChild(CSSAstNode child)
    {
        _children.add(child);
    }

    public void setFirstToken(IToken token)
    {
        super.setFirstToken(token);
    }

    public void setLastToken(IToken token)
    {
        super.setLastToken(token);
    }

    public void setTokens(List tokens)
    {
        _tokens = tokens;
    }

    /**
     * The source text of the node: the text of its tokens.
     */
    public String getNodeValue()
    {
        // _tokens stays null until the parser ends the node, so calling this earlier throws
        // NullPointerException. Whitespace and comments inside the span are kept as written.
        StringBuffer buf = new StringBuffer();
        for (Iterator it = _tokens.iterator(); it.hasNext(); ) {
            buf.append(((IToken)it.next()).getLexeme());
        }
        return buf.toString();
    }

    /**
     * Builds this node with its children below it, and attaches it to the parent when one is given.
     */
    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        IStructureNode node = builder.createNode(getStructureCode(), this);
        // Children are built and attached to this node before it is attached to the parent. Only
        // addChild, which takes a CSSAstNode, fills the list, so the cast holds unless the list
        // from getChildren is added to directly.
        for (Iterator it = getChildren().iterator(); it.hasNext(); ) {
            ((IStructureAstNode)it.next()).createStructure(ast, builder, node);
        }
        // A null parent leaves the node unattached, and the caller gets it back as the top of the
        // structure.
        if (parent != null) {
            builder.addChild(parent, node);
        }
        return node;
    }
}
