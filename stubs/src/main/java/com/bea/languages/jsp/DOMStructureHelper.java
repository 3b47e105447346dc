// Stand-in for the host compiler framework: the structure helper of markup (JSP, HTML) trees.
package com.bea.languages.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;

/**
 * Lets the root of the tree build the structure; a root that cannot, or no root, gives none.
 */
public class DOMStructureHelper extends StructureHelper
{
    private final IAst _ast;

    public DOMStructureHelper(IAst ast)
    {
        _ast = ast;
    }

    public IStructureNode createStructure(IStructureBuilder builder)
    {
        IAstNode root = _ast.getRoot();
        if (root instanceof IStructureAstNode)
            return ((IStructureAstNode)root).createStructure(_ast, builder, null);
        return null;
    }
}
