package javelin.html.ast;

import com.bea.compiler.jsp.DOMStructureX;
import com.bea.wlw.lang.StructureCode;

/**
 * The root of a stand-alone HTML document.
 */
public class HtmlPage extends HtmlNode
{
    public StructureCode getStructureCode()
    {
        // A stand-alone document maps to the Document structure code.
        return DOMStructureX.Document;
    }
}
