// Stand-in for the host compiler framework: builds a structure tree for an ast.
package com.bea.compiler.client;

import com.bea.wlw.lang.StructureCode;

public interface IStructureBuilder
{
    /**
     * Creates an unattached node of the given kind for an ast node (or a stand-in for one).
     */
    IStructureNode createNode(StructureCode code, Object astNode);

    void setProperty(IStructureNode node, StructureCode propCode, Object value);

    void addChild(IStructureNode parent, IStructureNode child);
}
