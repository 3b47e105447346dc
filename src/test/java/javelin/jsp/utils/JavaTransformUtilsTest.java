/*
 * Checks how JavaTransformUtils names generated classes from page paths. The class name is
 * prefixed with two underscores, and each character outside the allowed set is written as _code_.
 * The full name adds a package built from the lowercased directories.
 */
package javelin.jsp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JavaTransformUtilsTest
{
    @Test
    public void namesAPageClassFromItsPath()
    {
        // '-' has code 45, so a-b becomes a_45_b, and the directory /x does not appear in the
        // class name.
        assertEquals( "__a_45_b", JavaTransformUtils.getClassName( "/x/a-b.jsp" ) );
        assertEquals( "jsp_servlet._my_32_dir._sub.__index",
                      JavaTransformUtils.getFullClassName( "/My%20Dir/sub/Index.jsp", false, "jsp_servlet" ) );
    }

    @Test
    public void keepsAnExtensionOtherThanJspAsASuffix()
    {
        // An extension other than .jsp stays as a suffix such as _tag. A name without an extension
        // still ends in an underscore.
        assertEquals( "__hello_tag", JavaTransformUtils.getClassName( "/WEB-INF/tags/hello.tag" ) );
        assertEquals( "__noext_", JavaTransformUtils.getClassName( "noext" ) );
    }
}
