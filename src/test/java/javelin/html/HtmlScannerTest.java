/*
 * Checks HtmlScanner's tokens and HtmlParser's tree, including input split across several texts.
 * The _state field carries the scanner state from one scan or parse call to the next. Calls within
 * a test therefore run in order, and each one continues where the previous text stopped. scan
 * renders the tokens as one string to compare. parse instead feeds the tokens to a parser that
 * starts at a given node.
 */
package javelin.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.IToken;
import com.bea.languages.jsp.IStructureAstNode;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.util.List;

import javelin.html.ast.HtmlAttribute;
import javelin.html.ast.HtmlElement;
import javelin.html.ast.HtmlPage;
import javelin.html.ast.HtmlTextNode;

import org.junit.Test;

public class HtmlScannerTest
{
    /**
     * Null until the first scan or parse; JUnit makes a new instance for each test method, so the
     * state never passes from one test to another.
     */
    private HtmlScanner.State _state;

    /** Scans text from the state the last scan left; gives "type:lexeme" for each token. */
    private String scan(String text) throws Exception
    {
        // The scanner reads the builder's text buffer and puts its tokens into the same builder,
        // which is where the loop below reads them back.
        SimpleTokenStreamBuilder builder = new SimpleTokenStreamBuilder(null, text);
        HtmlScanner scanner = new HtmlScanner(new TextBufferReader(builder.getTokenStream().getTextBuffer()), builder);
        scanner.setState(_state);
        StringBuilder ret = new StringBuilder();
        int offset = 0;
        // A sym of 0 ends the loop; each token is looked up at the offset where the previous one
        // ended, so any gap or overlap fails the starting-offset check.
        while (scanner.next_token().sym != 0)
        {
            IToken token = builder.getTokenStream().getTokenAtOffset(offset, false);
            assertEquals(offset, token.getStartingOffset());
            ret.append(ret.length() == 0 ? "" : "|").append(token.getType()).append(':').append(token.getLexeme());
            offset = token.getEndingOffset();
        }
        // Proves the tokens run to the end of the text with nothing left unscanned.
        assertEquals(text.length(), offset);
        // Kept so the next call resumes inside whatever construct this text stopped in.
        _state = scanner.getState();
        return ret.toString();
    }

    @Test
    public void tokens() throws Exception
    {
        // Each piece is type:lexeme joined by |; the unquoted value b and the bare attribute
        // checked each become their own tokens, and the end tag with a space before > stays one
        // token.
        assertEquals("10:<a|2: |20:href|6:=|4:\"|22:x.html|5:\"|2: |20:id|6:=|22:b|2: |20:checked|11:>|1:Go|14:</a >",
            scan("<a href=\"x.html\" id=b checked>Go</a >"));
        // A < with no name after it is a token of its own, and the text on both sides of it stays
        // text.
        assertEquals("10:<br|12:/>|1:a |3:<|1: b", scan("<br/>a < b"));
        assertEquals("41:<!--|43: <p> |42:-->|7:<!DOCTYPE html>|8:<?xml ?>", scan("<!-- <p> --><!DOCTYPE html><?xml ?>"));
        // Inside script everything up to the closing tag is one token, so neither a < nor a quoted
        // end tag of another element ends it.
        assertEquals("10:<script|11:>|44:if (a<b) x(\"</p>\");|14:</script>", scan("<script>if (a<b) x(\"</p>\");</script>"));
        // A stray quote inside a tag gets a different type from the quote that opens a value.
        assertEquals("15:</p|1: x|10:<a|2: |13:\"|20:b|11:>", scan("</p x<a \"b>"));
    }

    /** A tag, value, comment or script cut off by the end of the text goes on in the next one. */
    @Test
    public void stateCarriedAcrossSegments() throws Exception
    {
        // The first text stops inside a quoted value; the next resumes with y still in that value
        // and stops inside a comment; the third stops in style content, which the fourth finishes.
        assertEquals("10:<a|2: |20:href|6:=|4:\"|22:x", scan("<a href=\"x"));
        assertEquals("22:y|5:\"|11:>|41:<!--|43: a", scan("y\"><!-- a"));
        assertEquals("43:b|42:-->|10:<style|11:>|44:p{", scan("b--><style>p{"));
        assertEquals("44:}|14:</style>", scan("}</style>"));
    }

    /** HtmlParser builds the tree, closing elements as HTML does, and goes on from topNode(). */
    @Test
    public void parserTree() throws Exception
    {
        HtmlPage page = new HtmlPage();
        // The text ends inside the href value, so topNode is that attribute rather than the page.
        HtmlParser parser = parse(page, "<ul><li>a<li>b</ul><p><a href=\"");
        HtmlAttribute href = (HtmlAttribute)parser.topNode();
        assertEquals("href", href.getName());

        // Resuming at href with the saved state, the rest closes the value and the a element; p is
        // still open, so it becomes the top node.
        parser = parse(href, "x\">t</a>");
        HtmlElement p = (HtmlElement)parser.topNode();
        assertEquals("p", p.getTagName());

        List children = page.getChildren();
        HtmlElement ul = (HtmlElement)children.get(0);
        // ul was closed by its end tag, while the second li, ended only by </ul>, is marked
        // unterminated.
        assertFalse(ul.isUnterminated());
        HtmlElement li = (HtmlElement)ul.getChildren().get(1);
        assertTrue(li.isUnterminated());
        // The text b sits at index 1 among the li's children.
        assertTrue(li.getChildren().get(1) instanceof HtmlTextNode);
        assertSame(p, children.get(1));
        assertTrue(p.isUnterminated());
        // a is also at index 1 among p's children; the attribute made in the first parse is the
        // same object the second parse hung under it.
        HtmlElement a = (HtmlElement)p.getChildren().get(1);
        assertFalse(a.isUnterminated());
        assertSame(href, a.getAttributeList().getChildren().get(0));
        // The value x from the second text is the attribute's only child.
        assertEquals(1, href.getChildren().size());
    }

    /**
     * Unlike scan, the scanner writes into the parser's own token stream builder, so the parser
     * builds nodes from the tokens; parseComplete after the loop finishes the tree for this text.
     */
    private HtmlParser parse(IStructureAstNode top, String text) throws Exception
    {
        SimpleTokenStreamBuilder builder = new SimpleTokenStreamBuilder(null, text);
        HtmlParser parser = new HtmlParser(top, builder);
        HtmlScanner scanner = new HtmlScanner(new TextBufferReader(builder.getTokenStream().getTextBuffer()), parser.getTokenStreamBuilder());
        scanner.setState(_state);
        while (scanner.next_token().sym != 0)
        {
        }
        parser.parseComplete();
        _state = scanner.getState();
        return parser;
    }
}
