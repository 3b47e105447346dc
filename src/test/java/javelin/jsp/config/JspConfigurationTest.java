/*
 * Checks how JspConfiguration picks the property set for a request path from jsp-property-group
 * entries. config wraps the groups in a minimal web-app root and reads them from a string. The
 * tests show precedence among exact, path-prefix and extension patterns. They also show settings
 * left unset by a stronger group being filled from a weaker one, and how preludes and codas are
 * gathered.
 */
package javelin.jsp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class JspConfigurationTest
{
    private static JspConfiguration config( String groups )
    {
        return new JspConfiguration( new StringReader(
            "<web-app version=\"2.5\"><jsp-config>" + groups + "</jsp-config></web-app>" ) );
    }

    @Test
    public void appliesTheSettingsOfTheMatchingGroups()
    {
        JspConfiguration jc = config(
            "<jsp-property-group><url-pattern>*.jsp</url-pattern><el-ignored>false</el-ignored>"
            + "<page-encoding>UTF-8</page-encoding><include-prelude>/WEB-INF/prelude.jspf</include-prelude>"
            + "</jsp-property-group>"
            + "<jsp-property-group><url-pattern>/legacy/*</url-pattern><el-ignored>true</el-ignored>"
            + "<scripting-invalid>true</scripting-invalid></jsp-property-group>"
            + "<jsp-property-group><url-pattern>/legacy/special.jsp</url-pattern><el-ignored>true</el-ignored>"
            + "</jsp-property-group>" );

        // /index.jsp matches only the *.jsp group, so its settings apply as written;
        // scripting-invalid, set in no matching group, comes back false, not null.
        JspPropertySet page = jc.findPropertySet( "/index.jsp" );
        assertEquals( Boolean.FALSE, page.getIgnoreEL() );
        assertEquals( "UTF-8", page.getPageEncoding() );
        assertEquals( Arrays.asList( "/WEB-INF/prelude.jspf" ), page.getPreludes() );
        assertFalse( page.getScriptingInvalid().booleanValue() );

        // an extension group beats a "*" group; the "*" group still gives what only it sets
        JspPropertySet legacy = jc.findPropertySet( "/legacy/old.jsp" );
        assertEquals( Boolean.FALSE, legacy.getIgnoreEL() );
        assertTrue( legacy.getScriptingInvalid().booleanValue() );
        // an exact path beats both
        assertEquals( Boolean.TRUE, jc.findPropertySet( "/legacy/special.jsp" ).getIgnoreEL() );

        assertTrue( jc.isJspFile( "/legacy/page.html" ) );
        assertFalse( jc.isJspFile( "/page.html" ) );
        // No group matches a .tag path, which gives null rather than an empty set.
        assertNull( jc.findPropertySet( "/WEB-INF/tags/a.tag" ) );
    }

    @Test
    public void givesAGroupsPreludesOnceThoughSeveralOfItsPatternsMatch()
    {
        JspConfiguration jc = config(
            "<jsp-property-group><url-pattern>*.jsp</url-pattern><url-pattern>/foo/*.jsp</url-pattern>"
            + "<include-prelude>p.jspf</include-prelude><include-coda>c.jspf</include-coda></jsp-property-group>" );
        // Both patterns match /foo/bar.jsp, yet each list holds one entry.
        JspPropertySet set = jc.findPropertySet( "/foo/bar.jsp" );
        assertEquals( Arrays.asList( "p.jspf" ), set.getPreludes() );
        assertEquals( Arrays.asList( "c.jspf" ), set.getCodas() );
    }

    @Test
    public void givesNoPreludesOfADirectoryGroupOfAnotherExtension()
    {
        JspConfiguration jc = config(
            "<jsp-property-group><url-pattern>/foo/*.jsp</url-pattern><include-prelude>p.jspf</include-prelude>"
            + "<include-coda>c.jspf</include-coda></jsp-property-group>"
            + "<jsp-property-group><url-pattern>*.view</url-pattern><el-ignored>true</el-ignored></jsp-property-group>" );
        JspPropertySet set = jc.findPropertySet( "/foo/sub/bar.view" );
        assertEquals( Boolean.TRUE, set.getIgnoreEL() );
        assertNull( set.getPreludes() );
        assertNull( set.getCodas() );
    }
}
