package javelin.html.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.wlw.lang.StructureCode;

/**
 * An attribute of a start tag. It spans its name token to the end of its value; its children are
 * the value (an HtmlTextNode holding the value as written, quotes included), and any JSP nodes
 * inside the value. A valueless attribute has no children.
 */
public class HtmlAttribute extends HtmlNode
{
    private final String _name;

    public HtmlAttribute(String name)
    {
        // Kept as handed in; its case is never changed here.
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public StructureCode getStructureCode()
    {
        return DOMStructureX.Attribute;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        // super builds the value's text node first; the name goes onto the attribute's own
        // structure node.
        IStructureNode me = super.createStructure(ast, builder, parent);
        builder.setProperty(me, DOMStructureX.NodeName, _name);
        return me;
    }
}
