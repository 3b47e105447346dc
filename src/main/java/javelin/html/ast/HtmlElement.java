package javelin.html.ast;

import com.bea.compiler.IAst;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.jsp.DOMStructureX;
import com.bea.wlw.lang.StructureCode;

/**
 * An HTML element: its start tag's attribute list comes first among its children, then its
 * content. It stays unterminated unless its own end tag (or, for an empty element, its start
 * tag's end) closes it.
 */
public class HtmlElement extends HtmlNode
{
    private final String _tagName;
    private final HtmlAttributeList _attributeList;
    /**
     * Open until an end tag or "/>" clears the flag.
     */
    private boolean _unterminated = true;

    public HtmlElement(String tagName, HtmlAttributeList attributeList)
    {
        _tagName = tagName;
        _attributeList = attributeList;
        // Added in the constructor, so the attribute list is always the first child, before any
        // content.
        addStructureChild(attributeList);
        attributeList.setStructureParent(this);
    }

    /** The name as written in the start tag. */
    public String getTagName()
    {
        return _tagName;
    }

    public HtmlAttributeList getAttributeList()
    {
        return _attributeList;
    }

    public boolean isUnterminated()
    {
        return _unterminated;
    }

    public void setUnterminated(boolean unterminated)
    {
        _unterminated = unterminated;
    }

    public StructureCode getStructureCode()
    {
        return DOMStructureX.Element;
    }

    public IStructureNode createStructure(IAst ast, IStructureBuilder builder, IStructureNode parent)
    {
        IStructureNode me = super.createStructure(ast, builder, parent);
        // The tag name is set as written, with its case kept.
        builder.setProperty(me, DOMStructureX.NodeName, _tagName);
        return me;
    }
}
