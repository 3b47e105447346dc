// Stand-in for the host compiler framework: an AST node that shows in the page's structure outline.
package com.bea.languages.jsp;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.wlw.lang.StructureCode;

import java.util.List;

/**
 * A node of a JSP or HTML AST that is also a node of the structure outline.
 */
public interface IStructureAstNode extends IAstNode
{
    /**
     * An empty token at an offset, for ending a node where no real token ends it.
     */
    class FakeToken implements IToken
    {
        private final int _offset;

        public FakeToken(int offset)
        {
            _offset = offset;
        }

        public int getType()
        {
            return 0;
        }

        public int getStartingOffset()
        {
            return _offset;
        }

        public int getEndingOffset()
        {
            return _offset;
        }

        public int getSize()
        {
            return 0;
        }

        public String getLexeme()
        {
            return "";
        }

        public ITokenStream getNestedLanguageTokens()
        {
            return null;
        }

        public boolean isNestedLanguageMarker()
        {
            return false;
        }
    }

    StructureCode getStructureCode();

    IStructureAstNode getStructureParent();

    /** The structure children (IStructureAstNode). */
    List getStructureChildren();

    void addStructureChild(IStructureAstNode child);

    void setLastToken(IToken token);

    /** Adds this node and its structure children to the outline under parent. */
    IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent);
}
