// Stand-in for the host compiler framework: an expression node of a Java ast.
package com.bea.languages.java.ast;

import com.bea.compiler.IAstNode;

public interface IExpression extends IAstNode
{
}
