// Stand-in for the host compiler framework: a style sheet ast node that builds its structure.
package com.bea.languages.css;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;

public interface IStructureAstNode
{
    /**
     * Builds the node for this ast node and its children, attaching it to parent when one is given.
     */
    IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent);
}
