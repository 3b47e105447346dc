package javelin.html;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javelin.StartRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Through the start: the template text of a JSP page and an HTML file are checked as
 * HTML; then HtmlChecker's rules.
 */
public class HtmlCheckerTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /** Runs the start's check over the example application; gives what it prints. */
    private static String check(String... files) throws IOException
    {
        String[] args = new String[files.length + 2];
        args[0] = "check";
        args[1] = "example";
        // The arguments are "check", "example" and then the files, in the order given.
        System.arraycopy(files, 0, args, 2, files.length);
        String out = StartRun.run(args);
        // Every finding here is a warning, so the exit code stays 0.
        assertEquals(0, StartRun.exit);
        return out;
    }

    @Test
    public void pageAndHtmlFile() throws IOException
    {
        // page.html is checked too but gives no warnings.
        assertEquals("html-errors.jsp:4:4: warning: html.tag-attribute.invalid [bogus, p]\n"
            + "html-errors.jsp:5:1: warning: html.tag.unknown\n"
            + "html-errors.jsp:6:1: warning: html.tag.invalid-parent [li, body]\n"
            + "html-errors.jsp:7:6: warning: html.tag.unterminated [span]\n",
            check("html-errors.jsp", "page.html"));
    }

    /**
     * A parent must allow the child and the child the parent; nothing is checked inside a form;
     * a left-out optional end tag is no mistake; attribute names compare without case.
     */
    @Test
    public void nestingAndAttributes() throws IOException
    {
        File file = _folder.newFile("rules.html");
        Files.write(file.toPath(), ("<HTML>\n<body>\n"
            + "<table><td>cell</td></table>\n"
            + "<ul><p>x</p></ul>\n"
            + "<P ID=\"a\" id=\"b\">open\n"
            + "<form><li>x</li></form>\n"
            + "</body></HTML>\n").getBytes("UTF-8"));
        assertEquals(":3:8: warning: html.tag.invalid-parent [td, table]\n"
            + ":4:5: warning: html.tag.invalid-parent [p, ul]\n"
            + ":5:11: warning: html.tag-attribute.already-seen [id]\n",
            check(file.getPath()).replace(file.getPath(), ""));
    }
}
