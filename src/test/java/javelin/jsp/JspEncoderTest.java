/*
 * Checks which character encoding JspEncoder, its nested JspxEncoder and TagEncoder take from a
 * page's text: pageEncoding beats a contentType charset, an XML document uses its prolog, and
 * without a declaration a page gets ISO-8859-1 and an XML document UTF-8.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JspEncoderTest
{
    @Test
    public void detectsAPageEncodingFromItsDirectivesOrTheDefault()
    {
        JspEncoder encoder = new JspEncoder();
        assertEquals( "UTF-8", encoder.decideEncoding( "<%@ page contentType=\"text/html; charset=UTF-8\" %>" ) );
        // Both directives are present; pageEncoding wins even though contentType comes first.
        assertEquals( "Shift_JIS", encoder.decideEncoding(
            "<%@ page contentType=\"text/html;charset=UTF-8\" %><%@ page pageEncoding=\"Shift_JIS\" %>" ) );
        assertEquals( "ISO-8859-1", encoder.decideEncoding( "<html><%@ taglib prefix=\"x\" uri=\"u\" %></html>" ) );
    }

    @Test
    public void readsAJspDocumentsXmlPrologAndATagDirective()
    {
        JspEncoder.JspxEncoder jspx = new JspEncoder.JspxEncoder();
        assertEquals( "UTF-16", jspx.decideEncoding( "<?xml version=\"1.0\" encoding=\"UTF-16\"?><jsp:root/>" ) );
        assertEquals( "UTF-8", jspx.decideEncoding( "<jsp:root/>" ) );

        TagEncoder tag = new TagEncoder();
        assertEquals( "EUC-JP", tag.findDeclaredEncoding( "<%@ tag pageEncoding=\"EUC-JP\" %>" ) );
        assertEquals( "ISO-8859-1", tag.findDeclaredEncoding( "<%@ tag body-content=\"empty\" %>" ) );
        // A tag directive with no pageEncoding gives ISO-8859-1, but text with no tag directive at
        // all gives null.
        assertNull( tag.findDeclaredEncoding( "<%@ attribute name=\"a\" %>" ) );
    }
}
