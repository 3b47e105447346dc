/*
 * Checks tag library data from three sources: JspTagLibraryParser reading TLDs,
 * JspTagLibraryFeature reading tag file directives, and the built-in jsp and directive libraries
 * it serves. Two tests read example/WEB-INF/tlds/example.tld relative to the working directory, so
 * that file must be present. action parses tag text with TagParser and attaches a library's tag
 * info, so attribute lookup can be tested against real libraries. token makes an IToken with fixed
 * offsets for placing validation errors.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IToken;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagAttrInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagInfoEx;
import com.bea.compiler.jsp.ITagLibraryFeature.ITagLibInfoEx;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javelin.jsp.ast.Action;
import javelin.jsp.tag.FunctionInfoEx;
import javelin.jsp.tag.TagFileInfoEx;
import javelin.jsp.tag.TagFileTagInfo;
import javelin.jsp.tag.TagInfoEx;
import javelin.jsp.tag.TagLibInfoEx;
import javelin.jsp.tag.TagNode;
import javelin.jsp.tag.TagParser;
import javelin.jsp.tag.TagScanner;

import org.junit.Test;

/**
 * Tag libraries read from TLDs and tag files.
 */
public class JspTagLibraryTest
{
    /**
     * Only the stream and a location name are given; the location shows up in error messages, and
     * the other arguments are null or 0.
     */
    private static TagLibInfoEx parse(InputStream in, String location) throws Exception
    {
        return new JspTagLibraryParser(null).parse(in, location, null, 0, null);
    }

    @Test
    public void readsTagAttributesAndFunction() throws Exception
    {
        TagLibInfoEx tli = parse(new FileInputStream("example/WEB-INF/tlds/example.tld"), "example.tld");
        assertEquals("http://example.com/tags/example", tli.getReliableURN());
        assertTrue(tli.isJsp2Dot1());

        // getTagEx returns the interface type; the cast reaches the tag class name.
        TagInfoEx greet = (TagInfoEx)tli.getTagEx("greet");
        assertEquals("example.GreetTag", greet.getTagClassName());
        assertEquals("empty", greet.getBodyContent());
        assertTrue(greet.getAttributeEx("name").isRequired());
        assertFalse(greet.getAttributeEx("greeting").isRequired());
        assertEquals(1, greet.getAttributeEx("greeting").getAttributeType()); // static

        FunctionInfoEx str = (FunctionInfoEx)tli.getFunction("str");
        assertEquals("java.lang.String", str.getFunctionClass());
        assertEquals("valueOf", str.getMethodName());
        // Parameter types come back as class name strings.
        assertEquals("java.lang.Object", str.getParameterTypes()[0]);
    }

    @Test
    public void reportsMalformedEntryWithItsPosition() throws Exception
    {
        // The error arguments 4, 8 and 6, 25 are row and column within this text, counted from 1:
        // the bad tag is on row 4 with <name> at column 8, and the bad signature's content starts
        // after 4 spaces and the 20-character <function-signature>, at column 25.
        String tld = "<taglib version=\"2.1\">\n"
            + "  <tlib-version>1.0</tlib-version>\n"
            + "  <tag><name>ok</name><tag-class>a.Ok</tag-class></tag>\n"
            + "  <tag><name>bad</name></tag>\n"
            + "  <function><name>f</name><function-class>a.F</function-class>\n"
            + "    <function-signature>int (</function-signature></function>\n"
            + "</taglib>\n";
        TagLibInfoEx tli = parse(new ByteArrayInputStream(tld.getBytes("UTF-8")), "bad.tld");
        assertTrue(tli.getTagEx("ok") != null);
        // Faulty entries are left out rather than added half-built; their errors are held until
        // validate.
        assertNull(tli.getTagEx("bad"));
        assertNull(tli.getFunction("f"));

        DiagnosticList diags = new DiagnosticList(null, null);
        // validate writes the held errors into diags and places them at the given token's offsets,
        // 10 to 20, not at positions in the TLD.
        tli.validate(new JspTagLibraryFeature.TagLibraryContext(null, token(10, 20), diags));
        List<Diagnostic> list = diags.get(true, Diagnostic.Severity.ERROR);
        assertEquals(2, list.size());
        assertEquals("jsp.tld.tag.missing-tag-class [bad, bad.tld, 4, 8]", list.get(0).getMessage());
        assertEquals("jsp.tld.function.invalid-signature [f, int (, bad.tld, 6, 25]", list.get(1).getMessage());
        assertEquals(10, list.get(0).getStartingOffset());
    }

    @Test
    public void tagFileAttributesFromDirectives() throws Exception
    {
        TagFileTagInfo info = new TagFileTagInfo("/WEB-INF/tags/hello.tag", "hello");
        TagFileInfoEx tfi = new TagFileInfoEx("hello", "/WEB-INF/tags/hello.tag", info);
        // The attribute directive inside the JSP comment is skipped, so only who and body become
        // attributes.
        JspTagLibraryFeature.readTagFileDirectives(tfi,
            "<%@ tag body-content=\"empty\" dynamic-attributes=\"rest\" %>\n"
            + "<%-- <%@ attribute name=\"hidden\" %> --%>\n"
            + "<%@ attribute name=\"who\" required=\"true\" %>\n"
            + "<%@ attribute name='body' fragment='true' %>\n"
            + "<%@ variable name-given=\"greeting\" scope=\"AT_END\" %>\n", false);

        assertEquals("empty", info.getBodyContent());
        assertTrue(info.hasDynamicAttributes());
        assertEquals("rest", tfi.getDynamicAttributeMapName());
        assertEquals(2, info.getAttributesEx().length);
        ITagAttrInfoEx who = info.getAttributeEx("who");
        assertTrue(who.isRequired());
        assertEquals(2, who.getAttributeType()); // rtexprvalue
        // fragment='true' gives the JspFragment type; single-quoted values are read like
        // double-quoted ones.
        assertEquals("javax.servlet.jsp.tagext.JspFragment", info.getAttributeEx("body").getTypeName());
        assertEquals("greeting", info.getTagVariableInfos()[0].getNameGiven());
    }

    @Test
    public void servesBuiltInLibraries()
    {
        // Built-in libraries are found by URI with no TLD; the directives library has an empty
        // prefix.
        JspTagLibraryFeature feature = new JspTagLibraryFeature(null);
        ITagLibInfoEx jsp = feature.getTagLibraryInfo("http://java.sun.com/JSP/Page", "jsp", 0);
        assertTrue(jsp instanceof JspLibrary);
        assertEquals("jsp", jsp.getPrefixString());
        assertTrue(jsp.getTagEx("useBean").getAttributeEx("id").isRequired());
        assertEquals(2, jsp.getTagEx("include").getAttributeEx("page").getAttributeType()); // rtexprvalue
        // The attribute tag names a nested class of JspLibrary as its Tei class.
        assertEquals("javelin.jsp.JspLibrary$AttributeTag",
            ((TagInfoEx)jsp.getTagEx("attribute")).getTeiRealClassName());
        // Directives also appear in the jsp library as tags named directive.page.
        assertTrue(jsp.getTagEx("directive.page").getAttributeEx("import") != null);

        ITagLibInfoEx directives =
            feature.getTagLibraryInfo("http://www.bea.com/workshop/jsp-directives-1.0", "", 0);
        assertEquals("", directives.getPrefixString());
        assertTrue(directives.getTagEx("page").getAttributeEx("import") != null);
        assertTrue(directives.getTagEx("include").getAttributeEx("file").isRequired());
        assertTrue(directives.getTagEx("taglib").getAttributeEx("prefix").isRequired());
        // useBean is only in the jsp library.
        assertNull(directives.getTagEx("useBean"));
    }

    @Test
    public void libraryMadeWithoutArgumentsHasNoTags() throws Exception
    {
        // The no-argument constructor must give an empty tag array rather than null, and the
        // library must stay usable through minimize, serialization and clone.
        TagLibInfoEx empty = new TagLibInfoEx();
        assertEquals(0, empty.getTags().length);
        empty.minimize();
        empty.write(new ObjectOutputStream(new ByteArrayOutputStream()));
        assertEquals(0, ((TagLibInfoEx)empty.clone()).getTags().length);
    }

    /** An action's attribute is found in other case only in a library that is not case-sensitive. */
    @Test
    public void actionAttributeLookupFollowsTheCaseOfTheLibrary() throws Exception
    {
        TagLibInfoEx ex = parse(new FileInputStream("example/WEB-INF/tlds/example.tld"), "example.tld");
        ITagLibInfoEx jsp = new JspTagLibraryFeature(null).getTagLibraryInfo("http://java.sun.com/JSP/Page", "jsp", 0);
        // The example library finds NAME under name, but the jsp library does not find PAGE under
        // page.
        assertTrue(action("ex:greet NAME=\"a\"", ex.getTagEx("greet")).getAttribute("name") != null);
        assertNull(action("jsp:include PAGE=\"a\"", jsp.getTagEx("include")).getAttribute("page"));
    }

    private static Action action(String text, ITagInfoEx info) throws Exception
    {
        SimpleTokenStreamBuilder builder = new SimpleTokenStreamBuilder(null, text);
        TagParser parser = new TagParser();
        // The text is only the tag's name and attributes, without angle brackets.
        parser.setScanner(new TagScanner(new TextBufferReader(builder.getTokenStream().getTextBuffer()), builder, false));
        TagNode.Tag tag = (TagNode.Tag) parser.parse().value;
        // The parsed tag has no info of its own; the info set here is what getAttribute uses to
        // decide whether case matters.
        tag.info = info;
        Action action = new Action(null, null, null);
        action.setTag(tag);
        return action;
    }

    private static IToken token(final int start, final int end)
    {
        // A dynamic proxy returns start for getStartingOffset and end for every other IToken
        // method, so it serves only code that asks for offsets.
        return (IToken)Proxy.newProxyInstance(IToken.class.getClassLoader(), new Class[] { IToken.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    return method.getName().equals("getStartingOffset") ? start : end;
                }
            });
    }
}
