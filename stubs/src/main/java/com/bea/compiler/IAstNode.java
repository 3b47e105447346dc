// Stand-in for the host compiler framework: a node of a parse tree.
package com.bea.compiler;

import java.util.List;

/**
 * A node spans the tokens from its first to its last token.
 */
public interface IAstNode
{
    IToken getFirstToken();

    IToken getLastToken();

    int getStartingOffset();

    int getEndingOffset();

    IAstNode getParent();

    List<IAstNode> getChildren();

    /** The AST of a nested language region this node holds, or null. */
    IAst getNestedAst();
}
