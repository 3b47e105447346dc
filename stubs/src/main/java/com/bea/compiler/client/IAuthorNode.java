// Stand-in for the host compiler framework: a node an author adds to a structure tree.
package com.bea.compiler.client;

public interface IAuthorNode
{
}
