/*
 * Finds the page encoding declared in a tag file's tag directive. The search starts at the first
 * "<%@" and looks for a tag directive from there. If one is found, its attributes are matched with
 * the inherited JSP_PAGE_ENCODING pattern, and a directive without a match yields ISO-8859-1. The
 * result is null when the text has no "<%@" at all or has no tag directive.
 */
package javelin.jsp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagEncoder extends JspEncoder {
    /**
     * Matches the TAG directive; group 1 holds the directive's attributes,
     * which may declare a page encoding.
     */
    private static final Pattern TAG_DIRECTIVE = Pattern.compile(
            "<%@\\s*tag\\s(.*?)%>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    public String findDeclaredEncoding( String buff )
    {
        String result = null;
        int header_start_offset = buff.indexOf("<%@");
        if( header_start_offset < 0 )
            return null;

        // Cutting the text at the first "<%@" means text before any directive is never scanned.
        Matcher tag = TAG_DIRECTIVE.matcher( buff.substring( header_start_offset ) );
        if( tag.find() )
        {
            if( result == null )
                result = "ISO-8859-1";

            Matcher m = JSP_PAGE_ENCODING.matcher( tag.group(1) );
            if( m.find() )
                result = m.group(1);
        }
        return result;
    }
}
