package javelin;

import static javelin.StartRun.exit;
import static javelin.StartRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.IAst;
import com.bea.compiler.ICPL;
import com.bea.compiler.client.CodeHelper;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.ICompositeFileBuilder;
import com.bea.languages.IdentifierInfoBase;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javelin.jsp.JspAnalyzer;
import javelin.jsp.JspLocator;
import javelin.jsp.JspScriptLocator;
import javelin.jsp.ast.Page;
import javelin.jsp.java.JspJavaCodeHelper;
import javelin.jsp.options.JspCompilerOptions;
import javelin.jsp.options.JspCompilerOptionsX;
import workshop.util.filesystem.FS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start's editor commands (complete, locate, refs, outline) and compiler options on the example
 * web application's example/edit.jsp, then the rules of the page's code helper and of the file
 * references they rest on.
 */
public class StartEditingTest
{
    /**
     * A fresh folder is made for each test and deleted after it, so files written into it never
     * reach the example application.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The offset in example/edit.jsp that lies skip characters after the first occurrence of text. */
    private static String at(String text, int skip) throws IOException
    {
        // The page is read again on every call. The offset counts characters of the decoded text,
        // not bytes.
        String page = new String(Files.readAllBytes(Paths.get("example/edit.jsp")), StandardCharsets.UTF_8);
        // Without this check a missing text would make indexOf give -1, and the offset would
        // quietly become skip - 1 instead of failing.
        assertTrue(text, page.contains(text));
        // The offset is returned as a string because the command takes it as an argument. For
        // "<ex:greet" with skip 4: the '<' is at 179, as the outline shows, so the offset is 183,
        // inside the name whose range is [180,188).
        return String.valueOf(page.indexOf(text) + skip);
    }

    private String edit(String command, String offset) throws IOException
    {
        return run(command, "example", "edit.jsp", offset);
    }

    @Test
    public void completeOffersTheTagsOfADeclaredPrefix() throws IOException
    {
        // The offset lies inside the name, yet the range covers the whole "ex:greet", from just
        // after '<'.
        assertEquals("range [180,188)\ntag ex:greet\n", edit("complete", at("<ex:greet", 4)));
    }

    @Test
    public void locateFindsTheTagFileOfATag() throws IOException
    {
        String out = edit("locate", at("t:hello", 3));
        String tagFile = Paths.get("example/WEB-INF/tags/hello.tag").toAbsolutePath().toString();
        assertTrue(out, out.contains(" 7 jsp.element t:hello\n"));
        assertTrue(out, out.endsWith("identifier OTHER " + tagFile + " in file:" + tagFile + " at 0 (indefinite)\n"));
    }

    @Test
    public void refsListsIncludesAndFileReferences() throws IOException
    {
        assertEquals("include /WEB-INF/jspf/footer.jspf\n"
            + "reference /style.css\n"
            + "reference /page.html\n"
            + "reference /logo.gif missing\n"
            + "9:10: jsp.file-reference.noexist\n", run("refs", "example", "edit.jsp"));
    }

    @Test
    public void outlineShowsThePageAndTheStyleSheet() throws IOException
    {
        String page = run("outline", "example", "edit.jsp");
        assertTrue(page, page.startsWith("JspDocument [0,"));
        assertTrue(page, page.contains("\n      Action [179,210) NodeName=\"ex:greet\"\n"));
        assertTrue(page, page.contains("\n      Scriptlet [232,275) NodeValue=\" String s = request.getParameter(\"x\"); \"\n"));
        String css = run("outline", "example", "style.css");
        assertTrue(css, css.startsWith("Stylesheet [0,255)\n  Import [44,66)\n  Ruleset [68,128)\n    Selector [68,70) SourceText=\"h1\"\n"));
    }

    @Test
    public void backwardCompatibleTurnsAnUnknownStandardActionAttributeIntoAWarning() throws IOException
    {
        // An unknown standard action attribute is an error by default, and an error makes the exit
        // code 1.
        assertEquals("edit.jsp:10:47: error: jsp.action.attr.unknown [flsh]\n", run("check", "example", "edit.jsp"));
        // exit is overwritten by each run, so it has to be read before the next call.
        assertEquals(1, exit);
        assertEquals("edit.jsp:10:47: warning: jsp.action.attr.unknown [flsh]\n",
            run("-o", "backwardCompatible=true", "check", "example", "edit.jsp"));
        // With backwardCompatible the same finding is only a warning, and warnings leave the exit
        // code at 0.
        assertEquals(0, exit);
    }

    @Test
    public void aCopyOfTheCompilerOptionsHasTheirValuesAndKeepsItsOwn()
    {
        // With null answers the stub gives null for every call outside its switch, so the feature
        // is created without any real host.
        ICPL cpl = (ICPL) stub(ICPL.class, null);
        // The instance initializer sets the implementation before any option is set or read.
        JspCompilerOptions options = new JspCompilerOptions() {{ _implInstance = (Impl) JspCompilerOptionsX.createFeature(cpl); }};
        options.setCompilerOption("backwardCompatible", "true");
        JspCompilerOptions copy = (JspCompilerOptions) options.clone();
        assertEquals("true", copy.getCompilerOption("backwardCompatible"));
        // packagePrefix was never set, so the copy shows the feature's default value as well as
        // the set ones.
        assertEquals("jsp_servlet", copy.getCompilerOption("packagePrefix"));
        // Changing the copy must leave the original's value as it was, so the two must not share
        // their option values.
        copy.setCompilerOption("backwardCompatible", "false");
        assertEquals("true", options.getCompilerOption("backwardCompatible"));
    }

    // JspCodeHelper and JspLocator

    @Test
    public void tagCompletionRules() throws IOException
    {
        // attribute names already on the tag are left out
        assertEquals("range [189,189)\nattribute greeting\n", edit("complete", at("<ex:greet ", 10)));
        // a directive name is completed from the directives
        assertEquals("range [4,10)\ntag taglib\ntag tag\n", edit("complete", "5"));
        // after '<' in template text the tags of the page's libraries come with the HTML elements
        // (a tag directory's tag files are not among a library's tags)
        String out = edit("complete", at("<a href", 1));
        assertTrue(out, out.contains("\ntag a\n") && out.contains("\ntag jsp:include\n")
            && out.contains("\ntag ex:greet\n") && !out.contains("t:hello"));
        // in a page's template text the enclosing HTML element limits the names: head under html
        Files.write(tmp.newFile("h.jsp").toPath(), "<html>\n<h\n</html>\n".getBytes(StandardCharsets.UTF_8));
        // "<html>\n" fills 0 to 6 and the '<' of "<h" is at 7, so offset 9 lies just after the
        // 'h'.
        out = run("complete", tmp.getRoot().getPath(), "h.jsp", "9");
        assertTrue(out, out.contains("\ntag head\n") && !out.contains("\ntag h1\n"));
        // after '</' the enclosing HTML element's end tag is offered
        Files.write(tmp.newFile("e.jsp").toPath(), "<div><p>x</ \n</div>\n".getBytes(StandardCharsets.UTF_8));
        // "<div><p>x" ends at 8 and "</" is at 9 and 10, so offset 11 is just after "</". The
        // range is empty there because no name has been typed.
        assertEquals("range [11,11)\ntag p\n", run("complete", tmp.getRoot().getPath(), "e.jsp", "11"));
        // a tag's requiredparent names the enclosing tag of its own library, unprefixed, anywhere in the list
        tmp.newFolder("WEB-INF");
        Files.write(tmp.newFile("WEB-INF/p.tld").toPath(), ("<taglib><tlib-version>1.0</tlib-version><uri>/p</uri>"
            + "<tag><name>box</name><tag-class>p.Box</tag-class></tag>"
            + "<tag><name>item</name><tag-class>p.Item</tag-class><requiredparent>list box</requiredparent></tag>"
            + "<tag><name>cell</name><tag-class>p.Cell</tag-class><requiredparent>q:box</requiredparent></tag>"
            + "</taglib>").getBytes(StandardCharsets.UTF_8));
        Files.write(tmp.newFile("p.jsp").toPath(), "<%@ taglib prefix=\"p\" uri=\"/p\" %>\n<p:box><p:</p:box>\n"
            .getBytes(StandardCharsets.UTF_8));
        // The directive line is 33 characters and its newline, so "<p:box>" begins at 34 and "<p:"
        // at 41. Offset 44 lies after "p:" and the range [42,44) covers "p:". cell is left out
        // because its requiredparent is the prefixed q:box.
        assertEquals("range [42,44)\ntag p:box\ntag p:item\n", run("complete", tmp.getRoot().getPath(), "p.jsp", "44"));
    }

    @Test
    public void identifiersPointAtTheirDeclarations() throws IOException
    {
        // a TLD's tag: its tag class
        assertTrue(edit("locate", at("ex:greet", 3)).endsWith("identifier TYPE example.GreetTag\n"));
        // a taglib directive's uri: the TLD it names
        String tld = Paths.get("example/WEB-INF/tlds/example.tld").toAbsolutePath().toString();
        // A TLD is located at -1, whereas the tag file above is located at 0.
        assertTrue(edit("locate", at("tags/example", 2)).endsWith("identifier OTHER " + tld + " in file:" + tld
            + " at -1 (indefinite)\n"));
        // an attribute name declares nothing
        assertFalse(edit("locate", at("who=", 1)).contains("identifier"));
    }

    /** A name declared in the page's own script code is given in the page, at its offset there. */
    @Test
    public void scriptIdentifiersDeclaredInThePageAreMappedBackToIt()
    {
        IFile jsp = FS.getIFile("file", "/app/a.jsp"), java = FS.getIFile("file", "/out/__a.java");
        CodeHelper javaHelper = new CodeHelper(null, null) {
            public StructureHelper.Range getCompletionRange(int offset) { return null; }
            public List getCompletions(int offset, char ch) { return null; }
            public IdentifierInfo getIdentifierInfo(int offset) {
                // The declaration is put 5 characters before the asked offset and in the generated
                // Java file, so it has to be mapped back to the page.
                return new IdentifierInfoBase(java, "s", null, offset - 5, InfoType.OTHER, true);
            }
        };
        // The order matters: stub answers getRoot, createCodeHelper and getIFile from indexes 0, 1
        // and 2.
        Object[] answers = { new Page(), javaHelper, java };   // the page root, the Java helper, the Java file
        IAst ast = (IAst) stub(IAst.class, answers);
        // The analyzer is given the page file jsp, and the mapped-back identifier must name that
        // file.
        JspLocator locator = new JspLocator(ast, new JspAnalyzer(null, jsp, null), null);
        JspScriptLocator script = new JspScriptLocator(locator, java,
            (ICompositeFileBuilder.IMappedSourceFile) stub(ICompositeFileBuilder.IMappedSourceFile.class, answers));
        // Page offset 20 maps to Java 120 through mapOffset.
        CodeHelper.IdentifierInfo info = new JspJavaCodeHelper(script, null).getIdentifierInfo(20);
        assertEquals(jsp, info.getFile());
        assertEquals(15, info.getOffset());   // java 120 declares it at 115, that is page 15
    }

    /** Answers the host's calls from answers; offsets map to the generated file by adding 100. */
    private static Object stub(Class<?> type, Object[] answers)
    {
        // Every proxy answers only by method name. Any other method returns null, and a primitive
        // return type would then throw NullPointerException, so the code under test may reach only
        // these calls or calls that return objects.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            switch (method.getName())
            {
            case "getRoot": return answers[0];
            // Nested stubs share the same answers, so calls chained through the token stream or
            // locator end in the same page, helper and file.
            case "getTokenStream": case "getLocator": return stub(method.getReturnType(), answers);
            case "createCodeHelper": return answers[1];
            case "getIFile": return answers[2];
            // mapOffset and inverseMapOffset undo each other, so 20 goes to 120 and comes back to
            // 20.
            case "mapOffset": return (Integer) args[0] + 100;
            case "inverseMapOffset": return (Integer) args[0] - 100;
            default: return null;
            }
        });
    }

    // FileRefContext

    @Test
    public void urlRules() throws IOException
    {
        Files.write(tmp.newFile("page.jsp").toPath(), ("<a href=\"a.html?x=1#top\">a</a>\n"
            + "<a href=\"http://example.com/b.html\">b</a>\n"
            + "<a href=\"#top\">c</a>\n"
            + "<img src=\"/img/d.gif\">\n"
            + "<base href=\"http://example.com/\">\n"
            + "<a href=\"e.html\">e</a>\n").getBytes(StandardCharsets.UTF_8));
        // query and fragment are cut off, other hosts and fragments are no files, "/" is the web
        // root, and after a base element nothing more is resolved
        assertEquals("reference /a.html missing\n"
            + "reference /img/d.gif missing\n"
            + "1:9: jsp.file-reference.noexist\n"
            + "4:10: jsp.file-reference.noexist\n", run("refs", tmp.getRoot().getPath(), "page.jsp"));
    }
}
