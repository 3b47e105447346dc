/*
 * Builds the structure tree for a parsed CSS AST by delegating to its root node's createStructure
 * with no parent, which recurses through rulesets and selectors. Source ranges are reported as
 * null and every editing or source-value operation throws UnsupportedOperationException.
 */
package javelin.css;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.css.IStructureAstNode;
import com.bea.wlw.lang.StructureCode;

public class CSSStructureHelper extends StructureHelper
{
    private final IAst _ast;

    /**
     * Creates a structure helper for the given ast.
     * 
     * @param ast The css ast.
     */
    public CSSStructureHelper(IAst ast)
    {
        _ast = ast;
    }

    public IStructureNode createStructure(IStructureBuilder builder)
    {
        IAstNode root = _ast.getRoot();
        // A root that is missing or is not an IStructureAstNode gives null instead of a tree,
        // since instanceof is false for null.
        if (root instanceof IStructureAstNode)
            return ((IStructureAstNode)root).createStructure(_ast, builder, null);
        return null;
    }

	public Range[] getRangeInSource(IStructureNode node, StructureCode propCode)
	{
		// No node or property has a known source range here.
		return null;
	}

	public EditInfo addChild(IStructureNode parent, IAuthorNode child, int indentLevel, String indentString)
	{
		throw new UnsupportedOperationException();
	}
	
	public Object getSourceValue(IStructureNode node, StructureCode propCode)
	{
		throw new UnsupportedOperationException();
	}

	public EditInfo removeChild(IAuthorNode child)
	{
		throw new UnsupportedOperationException();
	}

	public EditInfo replaceNode(IStructureNode oldNode, IAuthorNode newNode)
	{
		throw new UnsupportedOperationException();
	}

	public EditInfo replaceProperty(IAuthorNode oldNode, StructureCode propCode, Object newValue)
	{
		throw new UnsupportedOperationException();
	}

}
