package javelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.jsp.ITagLibraryFeature;

import java.io.File;

import javelin.jsp.JspLanguageX;

import org.junit.Test;

/**
 * J9: the project's tag library feature, as the start registers it, resolves the example's
 * libraries by TLD uri, by web.xml mapping and by tag directory.
 */
public class TagLibraryFeatureTest
{
    @Test
    public void resolvesByUriMappingAndTagdir()
    {
        Javelin javelin = new Javelin(true);
        new JspLanguageX(javelin);
        // The language is created on javelin before the CPL is built over the example folder.
        ITagLibraryFeature feature = (ITagLibraryFeature) new CPL(javelin, new File("example"))
            .getFeature(ITagLibraryFeature.class);

        ITagLibraryFeature.ITagLibInfoEx byUri = feature.getTagLibraryInfo("http://example.com/tags/example", "ex", 0);
        assertTrue(byUri.getTagEx("greet").getAttributeEx("name").isRequired());
        assertEquals("java.lang.String valueOf(java.lang.Object)",
            byUri.getTagLibraryInfo().getFunction("str").getFunctionSignature());

        ITagLibraryFeature.ITagLibInfoEx byMapping = feature.getTagLibraryInfo("/example-tags", "ex", 0);
        // Found through its web.xml mapping, the library still reports the uri its TLD declares.
        assertEquals("http://example.com/tags/example", byMapping.getReliableURN());
        // each copy's tags belong to that copy, with the uri it was found by
        assertEquals("http://example.com/tags/example", byUri.getTagEx("greet").getTagLibraryEx().getURI());
        assertEquals("/example-tags", byMapping.getTagEx("greet").getTagLibraryEx().getURI());

        ITagLibraryFeature.ITagLibInfoEx tagdir = feature.getTagLibraryInfo("/WEB-INF/tags", "t", 1);
        ITagLibraryFeature.ITagInfoEx hello = tagdir.getTagEx("hello");
        assertTrue(hello.getAttributeEx("who").isRequired());

        // An unknown uri gives null, not an exception.
        assertNull(feature.getTagLibraryInfo("http://example.com/none", "x", 0));
    }
}
