/*
 * Maps JspSymbol token types to the names that JspLanguageX reports as token classes. Directive,
 * action, script, prolog and CDATA tokens share the element name, while errors and comments each
 * get their own; every other code falls through to template.
 */
package javelin.jsp;

import com.bea.compiler.IToken;

public class JspTokenInfoFeature
{

    protected static final String ELEMENT = "jsp.element";
    protected static final String COMMENT = "jsp.comment";
    protected static final String TEMPLATE = "jsp.template";
    protected static final String ATTRIBUTE_NAME = "jsp.attributename";
    protected static final String ATTRIBUTE_VALUE = "jsp.attributevalue";
    protected static final String ERROR = "jsp.error";
    protected static final String WHITESPACE = "jsp.whitespace";


    public static String getTokenName(int iType)
    {
        switch (iType)
        {
        case JspSymbol.DIRECTIVE:
        case JspSymbol.ACTION_END:
        case JspSymbol.ACTION_START:
        case JspSymbol.ACTION_EMPTY:
        case JspSymbol.SCRIPTLET:
        case JspSymbol.EXPRESSION:
        case JspSymbol.DECLARATION:
        case JspSymbol.XML_PROLOG:
        case JspSymbol.CDATAStart:
        case JspSymbol.CDATAEnd:
            return ELEMENT;

        case JspSymbol.ERROR:
            return ERROR;

        case JspSymbol.COMMENT:
            return COMMENT;

        // EOF, EL and any code not listed, such as DEFERREDEL (15), all return TEMPLATE.
        case JspSymbol.EOF:
        case JspSymbol.TEMPLATE:
        case JspSymbol.EL:
        default:
            return TEMPLATE;
        }
    }

    public String getTokenName(IToken token)
    {
        return getTokenName(token.getType());
    }

    /**
     * Builds a new array on each call, so callers may change it; it lists the attribute names even
     * though getTokenName never returns them, and leaves out WHITESPACE.
     */
    public static  String[] s_getTokenNames()
    {
        return new String[] {
            ELEMENT,
            COMMENT,
            TEMPLATE,
            ATTRIBUTE_NAME,
            ATTRIBUTE_VALUE,
            ERROR
        };
    }

    public String[] getTokenNames()
    {
        return s_getTokenNames();
    }
}
