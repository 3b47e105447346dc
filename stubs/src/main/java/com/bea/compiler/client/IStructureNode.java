// Stand-in for the host compiler framework: a node of a structure tree.
package com.bea.compiler.client;

public interface IStructureNode
{
}
