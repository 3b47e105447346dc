package javelin.html.ast;

import com.bea.compiler.jsp.DOMStructureX;
import com.bea.wlw.lang.StructureCode;

/**
 * The start tag of an element: its attributes, and any JSP nodes written between them.
 */
public class HtmlAttributeList extends HtmlNode
{
    public StructureCode getStructureCode()
    {
        // The structure node carries no name of its own; the attributes below it do.
        return DOMStructureX.AttributeList;
    }
}
