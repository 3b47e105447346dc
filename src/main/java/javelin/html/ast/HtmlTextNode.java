package javelin.html.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.wlw.lang.StructureCode;

/**
 * A run of text: character data and comments between tags, or an attribute value.
 */
public class HtmlTextNode extends HtmlNode
{
    /**
     * The source text from the first token's start to the last token's end, read from the given
     * AST's text, so text the outer language holds between the tokens is included.
     */
    public String getValue(IAst ast)
    {
        ITokenStream tokens = ast.getTokenStream();
        int start = getStartingOffset();
        // The text buffer is indexed from the stream's start. For a stream starting at 100 and a
        // node spanning 120..130, this reads 10 characters from index 20.
        return tokens.getTextBuffer().getText(start - tokens.getStartingOffset(), getEndingOffset() - start);
    }

    public StructureCode getStructureCode()
    {
        return DOMStructureX.Text;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        IStructureNode me = super.createStructure(ast, builder, parent);
        builder.setProperty(me, DOMStructureX.NodeValue, getValue(ast));
        return me;
    }
}
