/*
 * Checks TagParser on the text inside a tag. The parse helper wraps the text in a token stream
 * builder and scans it with TagScanner, in XML or standard syntax according to the flag. It
 * returns the TagNode.Tag, whose attributes form a list linked through next. An unterminated value
 * is recorded on the stream's diagnostic list, which errors() reads, so parse must run first. A
 * value missing after "=" makes parse throw instead.
 */
package javelin.jsp.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.ITokenStream;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.util.List;

import org.junit.Test;

/**
 * The tag syntax: the text of a start tag, empty tag or directive parsed into a TagNode.Tag.
 */
public class TagParserTest {

    /**
     * Set by the latest parse, so errors() reads that parse's diagnostics.
     */
    private ITokenStream _stream;

    private TagNode.Tag parse(String text, boolean isXML) throws Exception {
        SimpleTokenStreamBuilder builder = new SimpleTokenStreamBuilder(null, text);
        _stream = builder.getTokenStream();
        TagParser parser = new TagParser();
        parser.setScanner(new TagScanner(new TextBufferReader(_stream.getTextBuffer()), builder, isXML));
        // The tag comes from the value field of the parser's result.
        return (TagNode.Tag) parser.parse().value;
    }

    private List<Diagnostic> errors() {
        return _stream.getDiagnosticList().get(true, Diagnostic.Severity.ERROR);
    }

    @Test
    public void startTagWithQuotedAndExpressionAttributes() throws Exception {
        // the text of <c:out value="a\"b" escapeXml='<%= "x".equals(y) %>'>
        TagNode.Tag tag = parse("c:out value=\"a\\\"b\" escapeXml='<%= \"x\".equals(y) %>'", false);
        assertEquals("c:out", tag.nameString);

        TagNode.Attribute value = tag.attrs;
        assertEquals("value", value.getName());
        // getValue drops the quotes and the backslash escape, giving a"b.
        assertEquals("a\"b", value.getValue());
        assertFalse(value.isExpr);

        TagNode.Attribute escape = value.next;
        assertEquals("escapeXml", escape.getName());
        assertTrue(escape.isExpr);
        // An expression attribute's value token keeps its surrounding quotes in the lexeme.
        assertEquals("'<%= \"x\".equals(y) %>'", escape.value.getLexeme());
        assertNull(escape.next);

        // every character is in the stream, and the tokens are typed for colouring and completion
        assertEquals(_stream.getTextBuffer().getSize(), escape.value.getEndingOffset());
        assertEquals("jsp.attributename", TagTokenInfoFeature.getTokenName(escape.name.getType()));
        assertEquals(0, errors().size());
    }

    @Test
    public void xmlExpressionAndValuelessAttribute() throws Exception {
        // an empty tag in a JSP document, and a directive's text with its leading space
        TagNode.Tag tag = parse("jsp:text a=\"%= x %\" b=\"&amp;\"", true);
        // In XML syntax a quoted "%= ... %" marks an expression. The next attribute's "&amp;" is
        // decoded to "&".
        assertTrue(tag.attrs.isExpr);
        assertEquals("&", tag.attrs.next.getValue());

        // Surrounding spaces are skipped, and a valueless attribute has a null value token.
        tag = parse(" page session ", false);
        assertEquals("page", tag.nameString);
        assertEquals("session", tag.attrs.getName());
        assertNull(tag.attrs.value);
    }

    @Test
    public void unterminatedValueIsReported() throws Exception {
        TagNode.Tag tag = parse("c:out value=\"abc ", false);
        // The value runs to the end of the text, keeping its trailing space. One error is
        // recorded, whose message is just its id because it has no arguments.
        assertTrue(tag.attrs.isUnterminated);
        assertEquals("abc ", tag.attrs.getValue());
        assertEquals(1, errors().size());
        assertEquals("jsp.tag.attr.unterminated", errors().get(0).getMessage());
    }

    @Test(expected = Exception.class)
    public void missingValueIsASyntaxError() throws Exception {
        parse("c:out value= ", false);
    }
}
