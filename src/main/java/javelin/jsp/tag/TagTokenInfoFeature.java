package javelin.jsp.tag;

import javelin.jsp.JspTokenInfoFeature;

/**
 * Highlighting classes of the tokens a TagScanner emits; the class names are the JSP language's.
 */
public class TagTokenInfoFeature extends JspTokenInfoFeature
{

    /**
     * Maps token types to highlighting classes; the tag name, "=" and any type not listed are
     * styled as the element.
     */
    public static String getTokenName(int iType)
    {
        // EOF is never added to the token stream; it falls to the default like any other unknown
        // type.
        switch (iType)
        {
        case TagScanner.ATTR_NAME:
            return ATTRIBUTE_NAME;

        case TagScanner.ATTR_VALUE:
        case TagScanner.EXPR_VALUE:
            return ATTRIBUTE_VALUE;

        case TagScanner.ERROR:
            return ERROR;

        case TagScanner.WHITESPACE:
            return WHITESPACE;

        case TagScanner.TAG_NAME:
        case TagScanner.EQUALS:
        default:
            return ELEMENT;
        }
    }

    /**
     * Returns a new array on every call.
     */
    public static String[] s_getTokenNames()
    {
        // A new array each time, so a caller that changes it affects no one else.
        return new String[] {
            ELEMENT,
            ATTRIBUTE_NAME,
            ATTRIBUTE_VALUE,
            ERROR,
            WHITESPACE
        };
    }
}
