/*
 * Holds one selector's tokens in the AST and classifies the selector when its tokens are set;
 * CSSParser.parseCSSInfo reads that type, treating 2 as a class selector and 4 as an ID selector,
 * to attach declarations.
 */
package javelin.css;

import com.bea.compiler.IAst;
import com.bea.compiler.IToken;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.css.CSSStructure;
import com.bea.compiler.css.ast.ICSSSelector;
import com.bea.languages.css.IStructureAstNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CSSSelector extends CSSAstNode implements ICSSSelector
{
	/**
	 * Stays 5 when no token in the list has one of the four codes checked in setTokens.
	 */
	private int _type = 5;
	
	public CSSSelector()
	{
		super(CSSStructure.Selector);
	}
	
	public int getType()
	{
		return _type;
	}
	
	public List getClasses()
	{
		return Collections.EMPTY_LIST;
	}
	
	public List getIDs()
	{
		return Collections.EMPTY_LIST;
	}
	
	public boolean isSimple()
	{
		throw new UnsupportedOperationException();
	}

	public void setTokens(List tokens)
	{
		super.setTokens(tokens);
		
		// The first token that identifies the kind of selector decides its type
		for (Iterator it = _tokens.iterator(); it.hasNext(); ) {
			IToken token = (IToken) it.next();
			switch (token.getType()) {
			case 19:
				_type = 4;
				return;
			case 21:
				_type = 3;
				return;
			case 40:
				_type = 2;
				return;
			case 41:
				_type = 1;
				return;
			default:
				continue;
			}
		}
	}

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        IStructureNode node = builder.createNode(getStructureCode(), this);
        // The selector's node value becomes the SourceText property before child nodes are added.
        builder.setProperty(node, CSSStructure.SourceText, getNodeValue());

        // createStructure for children
        for (Iterator it = this.getChildren().iterator(); it.hasNext();)
        {
            IStructureAstNode child = ((IStructureAstNode) it.next());
            child.createStructure(ast, builder, node);
        }        
        if (parent != null) 
            builder.addChild(parent, node);
        return node;
    }
	
}
