// Stand-in for the host compiler framework: base class of parse tree nodes.
package com.bea.compiler;

import java.util.List;

/**
 * Keeps the node's first and last tokens; subclasses give the children.
 */
public abstract class AstNode implements IAstNode
{
    public IToken getFirstToken()
    {
        return _first;
    }

    public IToken getLastToken()
    {
        return _last;
    }

    protected void setFirstToken(IToken token)
    {
        _first = token;
    }

    protected void setLastToken(IToken token)
    {
        _last = token;
    }

    /** The first token's starting offset, -1 without a first token. */
    public int getStartingOffset()
    {
        return _first == null ? -1 : _first.getStartingOffset();
    }

    /** The last token's ending offset, -1 without a last token. */
    public int getEndingOffset()
    {
        return _last == null ? -1 : _last.getEndingOffset();
    }

    /** No parent unless a subclass keeps one. */
    public IAstNode getParent()
    {
        return null;
    }

    public abstract List<IAstNode> getChildren();

    /** No nested region unless a subclass holds one. */
    public IAst getNestedAst()
    {
        return null;
    }

    protected IToken _first;
    protected IToken _last;
}
