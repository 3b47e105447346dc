package javelin;

import static javelin.StartRun.exit;
import static javelin.StartRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start's check command on the example web application and on small pages written beside a
 * copy of its WEB-INF: the diagnostics it prints, one a line, as "file:line:column: severity: id [args]".
 */
public class StartCheckTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A web application with the example's WEB-INF and the given pages (name, text, name, text...). */
    private String webapp(String... pages) throws IOException
    {
        // A fresh temporary root for each test; calling webapp again in the same test writes into
        // the same root.
        Path root = tmp.getRoot().toPath();
        Path from = new File("example/WEB-INF").toPath();
        try (Stream<Path> files = Files.walk(from))
        {
            // Files.walk visits a directory before its contents, so each directory is created
            // before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator)
            {
                // The walk's start relativizes to an empty path, which resolves to WEB-INF itself.
                Path to = root.resolve("WEB-INF").resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(to);
                else
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Pages come in name and text pairs; an odd count throws on the missing text.
        for (int i = 0; i < pages.length; i += 2)
        {
            Path page = root.resolve(pages[i]);
            // Names such as "plain/s.jsp" need their directory; a top-level name's parent is the
            // root, which already exists.
            Files.createDirectories(page.getParent());
            Files.write(page, pages[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return root.toString();
    }

    /** Adds the given entries at the end of the jsp-config of the web application webapp made. */
    private void addToJspConfig(String entries) throws IOException
    {
        Path webXml = tmp.getRoot().toPath().resolve("WEB-INF/web.xml");
        // This needs the web.xml that webapp copied, and it adds the entries before every
        // "</jsp-config>"; without that tag nothing is added.
        Files.write(webXml, new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8)
            .replace("</jsp-config>", entries + "</jsp-config>").getBytes(StandardCharsets.UTF_8));
    }

    private static String lines(String... lines)
    {
        // Every line ends with a separator, like the output; an empty output is compared with ""
        // rather than lines().
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    /** J1: the clean page prints nothing; each mistake of errors.jsp is reported where it is. */
    @Test
    public void checksPagesAndReportsEachMistakeAtItsLineAndColumn() throws IOException
    {
        assertEquals(lines(
            "errors.jsp:4:1: error: jsp.action.start.notaglib [t]",   // prefix used before its taglib
            "errors.jsp:4:1: warning: html.tag.unknown",               // so <t:hello> is template text
            "errors.jsp:6:2: error: jsp.action.attr.missing [name]",
            "errors.jsp:7:9: error: jsp.el.syntax-error [}]",
            "errors.jsp:8:2: error: jsp.action.start.unmatched"),
            run("check", "example", "index.jsp", "errors.jsp"));
        // exit holds the status of the last run only.
        assertEquals(1, exit);
        assertEquals("", run("check", "example", "index.jsp"));
        assertEquals(0, exit);
    }

    /** J2: the tag file checks clean; a page's use of it is checked against its attribute directives. */
    @Test
    public void checksATagFileAndItsUseFromAPage() throws IOException
    {
        assertEquals("", run("check", "example", "WEB-INF/tags/hello.tag"));
        String app = webapp("use.jsp",
            "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>\n"
            + "<t:hello who=\"me\" colour=\"red\"/>\n"
            + "<t:hello punctuation=\".\">a body</t:hello>\n");
        // Column 19 is where the colour attribute's name starts.
        assertEquals(lines(
            "use.jsp:2:19: error: jsp.action.attr.unknown [colour]",
            "use.jsp:3:2: error: jsp.action.attr.missing [who]"),
            run("check", app, "use.jsp"));
    }

    /** J3: the JSP document checks clean; in XML syntax an element left open is a mistake. */
    @Test
    public void checksAJspDocument() throws IOException
    {
        assertEquals("", run("check", "example", "doc.jspx"));
        String app = webapp("bad.jspx",
            "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.1\">\n"
            + "  <p>one <b>two</p>\n"
            + "</jsp:root>\n");
        assertEquals(lines("bad.jspx:2:11: error: jsp.action.start.unmatched"), run("check", app, "bad.jspx"));

        // a DOCTYPE is validated against the page's own text, characters beyond ASCII as they are
        webapp("dtd.jspx", "<!DOCTYPE jsp:root [<!ELEMENT jsp:root (#PCDATA)><!ATTLIST jsp:root"
            + " xmlns:jsp CDATA #FIXED \"http://java.sun.com/JSP/Page\" version CDATA \"2.0\" title CDATA \"caf\u00e9\">]>\n"
            + "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.0\">x</jsp:root>\n");
        assertEquals("", run("check", app, "dtd.jspx"));
    }

    /** The prolog encoding of a file a JSP document includes is checked, not the including page's. */
    @Test
    public void checksThePrologEncodingOfAnIncludedFile() throws IOException
    {
        String app = webapp("inc.jspx",
            "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.1\">\n"
            + "<jsp:directive.include file=\"latin.jspx\"/>\n"
            + "<jsp:directive.include file=\"bogus.jspx\"/>\n"
            + "</jsp:root>\n",
            "latin.jspx", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<p>a</p>\n",
            "bogus.jspx", "<?xml version=\"1.0\" encoding=\"no-such-encoding\"?>\n<p>b</p>\n");
        // The error sits on the including directive at column 29, the opening quote of file's
        // value. Its arguments are the included file's path, the line inside it and that file's
        // own diagnostic.
        assertEquals(lines("inc.jspx:3:29: error: jsp.directive.include.errorinfile ["
            + new File(app, "bogus.jspx").getPath() + ", 1, jsp.directive.prolog.encoding.unsupported [no-such-encoding]]"),
            run("check", app, "inc.jspx"));
    }

    /**
     * J8: /legacy/* ignores EL (else "${this stays text}" is bad EL) and has a prelude that declares
     * the ex prefix; groups of other settings: scripting-invalid and is-xml.
     */
    @Test
    public void appliesTheJspConfigOfTheGroupsAPageFallsIn() throws IOException
    {
        assertEquals("", run("check", "example", "legacy/old.jsp"));

        String app = webapp("plain/s.jsp", "<% int i = 0; %>\n<p><%= i %></p>\n",
                            "x.xjsp", "<p>one\n");
        addToJspConfig("<jsp-property-group><url-pattern>/plain/*</url-pattern>"
            + "<scripting-invalid>true</scripting-invalid></jsp-property-group>"
            + "<jsp-property-group><url-pattern>*.xjsp</url-pattern><is-xml>true</is-xml></jsp-property-group>");
        // 2:4 is the "<" of "<%="; in x.xjsp, 1:2 is the name of the unclosed p.
        assertEquals(lines(
            "plain/s.jsp:1:1: error: jsp.config.scripting-invalid",
            "plain/s.jsp:2:4: error: jsp.config.scripting-invalid",
            "x.xjsp:1:2: error: jsp.action.start.unmatched"),
            run("check", app, "plain/s.jsp", "x.xjsp"));
    }

    /**
     * J11: a page without a pageEncoding is read in jsp-config's UTF-8; a pageEncoding that
     * disagrees with it is an error.
     */
    @Test
    public void readsAPageInItsEncodingAndReportsADisagreeingPageEncoding() throws IOException
    {
        String java = run("java", "example", "legacy/old.jsp");
        assertTrue(java, java.contains("// source file: __old.java, encoding: UTF-8"));
        assertTrue(java, java.contains("\"<html>\\n<body>\\n<p>Gr\\u00fc\\u00dfe! ${this stays text}</p>\\n\""));

        String app = webapp("latin.jsp", "<%@ page pageEncoding=\"ISO-8859-1\" %>\n<p>Gr\u00fc\u00dfe</p>\n");
        // Column 10 is where the pageEncoding attribute's name starts.
        assertEquals(lines("latin.jsp:1:10: error: jsp.directive.page.encoding.different"),
            run("check", app, "latin.jsp"));
    }

    /** J8, J11: a file jsp-config makes a JSP under another extension is read in its page-encoding. */
    @Test
    public void readsAFileOfAnotherExtensionInItsGroupsPageEncoding() throws IOException
    {
        String app = webapp();
        Files.write(tmp.getRoot().toPath().resolve("report.view"), "<p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1));
        addToJspConfig("<jsp-property-group><url-pattern>*.view</url-pattern>"
            + "<page-encoding>ISO-8859-1</page-encoding></jsp-property-group>");
        String java = run("java", app, "report.view");
        assertTrue(java, java.contains("\"<p>caf\\u00e9</p>\""));
    }

    /** J11: a file a JSP document includes, in no jsp-config group, is read in its prolog's encoding. */
    @Test
    public void readsAFileAJspDocumentIncludesInItsPrologEncoding() throws IOException
    {
        String app = webapp("inc.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" version=\"2.1\">"
            + "<jsp:directive.include file=\"part.jspf\"/></jsp:root>");
        // Written in the prolog's encoding for the same reason: the é is one byte and must be read
        // as ISO-8859-1.
        Files.write(tmp.getRoot().toPath().resolve("part.jspf"),
            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1));
        String java = run("java", app, "inc.jspx");
        assertTrue(java, java.contains("<p>caf\\u00e9</p>"));
    }

    /**
     * Custom tag rules: attributes against the TLD or the tag file's attribute directives (name,
     * case, rtexprvalue, type), body content, unknown tags.
     */
    @Test
    public void checksCustomTagsAgainstTheirLibrary() throws IOException
    {
        String app = webapp("tags.jsp",
            "<%@ taglib prefix=\"ex\" uri=\"http://example.com/tags/example\" %>\n"
            + "<ex:greet name=\"a\" colour=\"b\"/>\n"
            + "<ex:greet name=\"a\" greeting=\"<%= \"hi\" %>\"/>\n"
            + "<ex:greet name=\"a\">a body</ex:greet>\n"
            + "<ex:greet NAME=\"a\"/>\n"
            + "<ex:wave/>\n"
            + "<%@ taglib prefix=\"t\" tagdir=\"/WEB-INF/tags\" %>\n"
            + "<t:num count=\"many\"/>\n",
            "WEB-INF/tags/num.tag", "<%@ attribute name=\"count\" type=\"java.lang.Integer\" %>\n${count}\n");
        // Unknown and case warnings sit on the attribute name (2:20, 5:11); the bad conversion
        // sits on the value's opening quote (8:14).
        assertEquals(lines(
            "tags.jsp:2:20: error: jsp.action.attr.unknown [colour]",
            "tags.jsp:3:20: error: jsp.action.attr.no-request-time",       // greeting: rtexprvalue false
            "tags.jsp:4:2: error: jsp.action.body-not-empty",             // body-content empty
            "tags.jsp:5:11: warning: jsp.action.tag.invalid-case [NAME]",
            "tags.jsp:6:2: error: jsp.action.tag.unknown",
            "tags.jsp:8:14: error: jsp.action.attr.bad-conversion [java.lang.Integer]"),
            run("check", app, "tags.jsp"));
    }

    /** Standard action rules: required attributes, beans introduced before use, bean properties. */
    @Test
    public void checksStandardActions() throws IOException
    {
        String app = webapp("std.jsp",
            "<jsp:include/>\n"
            + "<jsp:useBean id=\"b\"/>\n"
            + "<jsp:setProperty name=\"nobody\" property=\"x\" value=\"1\"/>\n"
            + "<jsp:useBean id=\"d\" class=\"java.util.Date\"/>\n"
            + "<jsp:getProperty name=\"d\" property=\"time\"/>\n"
            + "<jsp:getProperty name=\"d\" property=\"nosuch\"/>\n"
            + "<jsp:forward page=\"x.jsp\" nonsense=\"1\"/>\n"
            + "<jsp:element name=\"h1\"><jsp:attribute name=\"class\">big</jsp:attribute>Hi</jsp:element>\n"
            + "<jsp:getProperty NAME=\"d\" property=\"time\"/>\n"
            + "<jsp:getProperty name=\"d\" PROPERTY=\"time\"/>\n");
        assertEquals(lines(
            "std.jsp:1:2: error: jsp.action.attr.missing [page]",
            "std.jsp:2:2: error: jsp.action.jsp.useBean.class-or-type-not-found",
            "std.jsp:3:23: error: jsp.action.jsp.setProperty.name-not-introduced",
            "std.jsp:6:36: error: jsp.action.jsp.getProperty.property-not-found",
            "std.jsp:7:27: error: jsp.action.attr.unknown [nonsense]",
            "std.jsp:9:2: error: jsp.action.jsp.getProperty.name-not-introduced",   // on the tag name
            "std.jsp:9:18: warning: jsp.action.tag.invalid-case [NAME]",
            "std.jsp:10:2: error: jsp.action.jsp.getProperty.property-not-found",
            "std.jsp:10:27: warning: jsp.action.tag.invalid-case [PROPERTY]"),
            run("check", app, "std.jsp"));
    }

    /**
     * What a page needs of its web application and its own syntax: directive values, the included
     * file, the handler class (reported once), the EL function, a closed scriptlet.
     */
    @Test
    public void checksDirectivesIncludesAndWhatTheyName() throws IOException
    {
        String app = webapp("d.jsp",
            "<%@ page buffer=\"lots\" isELIgnored=\"yes\" %>\n"
            + "<%@ include file=\"missing.jspf\" %>\n"
            + "<%@ taglib prefix=\"ex\" uri=\"http://example.com/tags/example\" %>\n"
            + "<ex:greet name=\"a\"/>\n"
            + "${ex:wave()}\n"
            + "<% int i = 0;\n");
        // The class is removed from the copy only, after webapp made it, so the example is left
        // unchanged.
        Files.delete(tmp.getRoot().toPath().resolve("WEB-INF/classes/example/GreetTag.class"));
        // 1:17 and 1:36 are the opening quotes of the values of buffer and isELIgnored.
        assertEquals(lines(
            "d.jsp:1:17: error: jsp.directive.page.illegal.buffer",
            "d.jsp:1:36: error: jsp.directive.attr.boolean.invalid",
            "d.jsp:2:18: error: jsp.directive.include.file-not-found",
            "d.jsp:4:2: error: jsp.action.handler-not-found [example.GreetTag]",
            "d.jsp:5:1: error: jsp.directive.taglib.missing-function [wave, ex]",
            "d.jsp:6:1: error: jsp.scripting.unterminated"),
            run("check", app, "d.jsp"));
    }

    /** A page directive after one making the page its own error page; a buffer past the int range. */
    @Test
    public void checksPageDirectivesAfterASelfErrorPageAndAHugeBuffer() throws IOException
    {
        String app = webapp("e.jsp",
            "<%@ page errorPage=\"e.jsp\" isErrorPage=\"true\" %>\n"
            + "<%@ page buffer=\"99999999999kb\" %>\n");
        // 99999999999kb is past the int range, so it is reported as a bad integer, not as an
        // illegal buffer. The second directive is still checked after the first one's error.
        assertEquals(lines(
            "e.jsp:1:10: error: jsp.directive.page.attr.error-page-self-reference [errorPage]",
            "e.jsp:2:17: error: jsp.directive.attr.integer.invalid"),
            run("check", app, "e.jsp"));
    }
}
