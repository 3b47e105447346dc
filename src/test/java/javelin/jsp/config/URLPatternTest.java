/*
 * Checks how URLPattern splits a url-pattern (flag true) or a request URI (flag false) into a path
 * and an extension, and that it rejects a misplaced star.
 */
package javelin.jsp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class URLPatternTest
{
    @Test
    public void cracksExactPrefixAndExtensionPatterns()
    {
        URLPattern exact = new URLPattern( "/a/page.jsp", true );
        assertEquals( "/a/page.jsp", exact.getPath() );
        assertNull( exact.getExtension() );

        URLPattern prefix = new URLPattern( "/secure/*", true );
        // A prefix pattern keeps the trailing slash in the path and reports * as the extension.
        assertEquals( "/secure/", prefix.getPath() );
        assertEquals( "*", prefix.getExtension() );

        URLPattern extension = new URLPattern( "*.jspf", true );
        assertNull( extension.getPath() );
        assertEquals( "jspf", extension.getExtension() );

        URLPattern relative = new URLPattern( "page.jsp", true );
        // A pattern without a leading slash gets one.
        assertEquals( "/page.jsp", relative.getPath() );
    }

    @Test
    public void cracksRequestURIs()
    {
        URLPattern uri = new URLPattern( "/secure/x.jsp", false );
        // For a URI, the path runs up to and including the last slash, and the extension is the
        // text after the dot; with no dot it is null.
        assertEquals( "/secure/", uri.getPath() );
        assertEquals( "jsp", uri.getExtension() );
        assertNull( new URLPattern( "/secure/readme", false ).getExtension() );
    }

    @Test
    public void rejectsAStarThatIsNeitherPrefixNorExtension()
    {
        try
        {
            // This star neither follows a final slash nor starts *., so the constructor throws
            // IllegalArgumentException.
            new URLPattern( "/a/b*", true );
            fail( "/a/b* is no valid url-pattern" );
        }
        catch( IllegalArgumentException expected )
        {
        }
    }
}
