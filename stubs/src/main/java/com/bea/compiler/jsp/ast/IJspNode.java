// Stand-in for the host compiler framework: a node of a JSP page's tree.
package com.bea.compiler.jsp.ast;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;

public interface IJspNode extends IAstNode
{
    /** The node kind, e.g. 0 page, 2 action, 6 scriptlet, 7 template text, 11 included file. */
    int getNodeType();

    IJspNode getParentNode();

    /**
     * Stands for a single token (e.g. an attribute value) when a structure node is built for it.
     */
    public static class StructureNode
    {
        private final IToken _token;

        public StructureNode(IToken token)
        {
            _token = token;
        }

        public IToken getToken()
        {
            return _token;
        }
    }
}
