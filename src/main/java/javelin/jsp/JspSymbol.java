/*
 * Integer token-type codes read by JspTokenInfoFeature. The values 0 through 15 are each used
 * exactly once, although they are declared out of numeric order, so new codes must not reuse any
 * of them.
 */
package javelin.jsp;

public class JspSymbol
{
    public static final int EOF = 0;
    public static final int ERROR = 1;
    public static final int DIRECTIVE = 6;
    public static final int ACTION_START = 2;
    public static final int ACTION_EMPTY = 4;
    public static final int SCRIPTLET = 9;
    public static final int EXPRESSION = 8;
    public static final int DECLARATION = 7;
    public static final int ACTION_END = 3;
    public static final int COMMENT = 5;
    public static final int TEMPLATE = 10;
    public static final int CDATAStart = 11;
    public static final int CDATAEnd = 12;
    public static final int EL = 13;
    public static final int XML_PROLOG = 14;
    public static final int DEFERREDEL = 15;
}
