/*
 * Represents one CSS ruleset in the AST, created by CSSParser.processRuleset, and turns itself and
 * its child selectors and declarations into a structure tree on demand.
 */
package javelin.css;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.css.CSSStructure;
import com.bea.compiler.css.ast.ICSSRuleset;
import com.bea.languages.css.IStructureAstNode;

import java.util.Iterator;
import java.util.List;

public class CSSRuleset extends CSSAstNode implements ICSSRuleset
{

	public CSSRuleset()
	{
		super(CSSStructure.Ruleset);
	}

    public List getDeclarations()
    {
        throw new UnsupportedOperationException();
    }
    
    public List getSelectors()
    {
        throw new UnsupportedOperationException();
    }
    
    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        IStructureNode node = builder.createNode(getStructureCode(), this);

        // Children are built with this node as their parent before the node itself is attached,
        // and any child that is not an IStructureAstNode fails the cast.
        for (Iterator it = getChildren().iterator(); it.hasNext();)
        {
            IStructureAstNode child = (IStructureAstNode) it.next();
            child.createStructure(ast, builder, node);
        }
        if (parent != null)
            builder.addChild(parent, node);
        return node;
    }	
}
