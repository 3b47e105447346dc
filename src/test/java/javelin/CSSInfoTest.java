/*
 * Checks two style sheets of the example web application with a CSS language, then asks the
 * project's ICSSInfoFeature about both sheets at once and compares the class and id selectors it
 * returns, and the declarations of the first class, with fixed text.
 */
package javelin;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.css.ICSSInfoFeature;
import com.bea.compiler.css.ast.ICSSDeclaration;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javelin.css.CSSLanguageX;

import workshop.util.filesystem.FS;

import org.junit.Test;

/**
 * J17: checking style sheets, as the start does, lists their class and id selectors in the
 * project's ICSSInfoFeature.
 */
public class CSSInfoTest
{
    @Test
    public void selectorsOfTheExampleSheets() throws IOException
    {
        Javelin javelin = new Javelin(true);
        CSSLanguageX css = new CSSLanguageX("css", javelin);
        File webapp = new File("example");
        CPL cpl = new CPL(javelin, webapp);
        IFile style = FS.getIFile("file", new File(webapp, "style.css").getPath());
        IFile base = FS.getIFile("file", new File(webapp, "base.css").getPath());
        // Both sheets are checked before the query at 379, since checking is what lists their
        // selectors in the feature.
        new FileEnvironment(cpl, style, css).check();
        new FileEnvironment(cpl, base, css).check();

        ICSSInfoFeature.ICSSInfo info = ((ICSSInfoFeature)cpl.getFeature(ICSSInfoFeature.class)).getCSSInfo(
            new String[] {style.getURI().toString(), base.getURI().toString()});
        // Arrays.toString gives the bracketed, comma-separated form these strings spell out.
        assertEquals("[.note, .hidden]", Arrays.toString(info.getClasses()));
        assertEquals("[#header, #footer]", Arrays.toString(info.getIDs()));
        // Index 0 is .note, by the assertion at 381.
        ICSSDeclaration[] note = info.getClasses()[0].getDeclarations();
        assertEquals("border: 1px solid #ccc", note[0].getNodeValue());
        assertEquals("padding: 4px", note[1].getNodeValue());
    }
}
