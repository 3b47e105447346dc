/*
 * Checks the parser that ELFactory creates, and ELFunction equality. The parse helper builds a
 * fresh token stream builder and diagnostic list on every call. It then hands both to the parser,
 * and the tests inspect the returned ELNode, the lexemes the parse appended to the stream, and the
 * diagnostics it recorded. The parse helper must run before tokens() or diags are read, because
 * both fields belong to the latest parse only. The ELFunction test builds functions directly,
 * without parsing.
 */
package javelin.jsp.el21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IToken;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.util.Iterator;
import java.util.List;

import javelin.jsp.tag.FunctionInfoEx;

import org.junit.Test;

public class GlassFishELParserTest {

    /**
     * Replaced by each parse call, so an assertion on it sees only the diagnostics of the latest
     * parse.
     */
    private DiagnosticList diags;
    private SimpleTokenStreamBuilder builder;

    /** Parses as el21.ELAnalyzer does for the JSP parser's nested EL regions. */
    private ELNode parse(String expr) {
        builder = new SimpleTokenStreamBuilder(null, expr);
        diags = new DiagnosticList(null, null);
        return ELFactory.getInstance().createELParser().parse(expr, builder, diags);
    }

    /** The lexemes of the tokens the parse added, which must cover the text in order. */
    private String tokens() {
        StringBuilder sb = new StringBuilder();
        // Starting at offset 0 with fPrevious false walks the whole stream from its first token.
        // The brackets around each lexeme make the token boundaries visible in the expected
        // strings.
        for (Iterator it = builder.getTokenStream().getIterator(0, false); it.hasNext();) {
            sb.append('[').append(((IToken) it.next()).getLexeme()).append(']');
        }
        return sb.toString();
    }

    @Test
    public void parsesDynamicDeferredAndBrokenExpressions() {
        ELNode node = parse("${a.b}");
        assertFalse(node.hasSyntaxError());
        assertTrue(node.isDynamicExpression());
        assertFalse(node.isDeferredExpression());
        assertEquals("${a.b}", node.getExpression());
        // "${" and "}" are single tokens, and the five tokens together cover offsets 0 to 6.
        assertEquals("[${][a][.][b][}]", tokens());
        assertEquals(0, node.getStartingOffset());
        assertEquals(6, node.getEndingOffset());
        // Severity orders ERROR before WARNING, so asking for WARNING collects errors and
        // warnings, nested lists included.
        assertTrue(diags.get(true, Diagnostic.Severity.WARNING).isEmpty());

        node = parse("#{bean.action}");
        assertTrue(node.isDeferredExpression());
        assertFalse(node.isDynamicExpression());

        // The leading text is one token. After the error, the rest of the text, " b}", stays a
        // single token, so the stream still covers the whole input.
        node = parse("x ${a +* b}");
        assertTrue(node instanceof SyntaxErrorELNode);
        assertEquals("[x ][${][a][ ][+][*][ b}]", tokens());
        List<Diagnostic> found = diags.get(true, Diagnostic.Severity.WARNING);
        assertEquals(1, found.size());
        // Counting "x ${a +* b}": x 0, space 1, $ 2, { 3, a 4, space 5, + 6, * 7. The error
        // therefore spans the "*" at 7..8. It is an ERROR, found because the WARNING query
        // includes errors.
        assertEquals(7, found.get(0).getStartingOffset());
        assertEquals(8, found.get(0).getEndingOffset());
        assertEquals(Diagnostic.Severity.ERROR, found.get(0).getSeverity());
    }

    @Test
    public void errorPositionsCountLinesAndTabsAndTheEnd() {
        parse("a\tb\r\n${\n x ! }");
        // Each character of the tab and the CRLF counts as one offset: a 0, tab 1, b 2, CR 3, LF
        // 4, $ 5, { 6, LF 7, space 8, x 9, space 10. That puts the error on "!" at 11.
        assertEquals(11, diags.get(true, Diagnostic.Severity.ERROR).get(0).getStartingOffset());

        // a missing "}" is reported on the last token
        parse("${a.");
        Diagnostic d = diags.get(true, Diagnostic.Severity.ERROR).get(0);
        // In "${a." the "." is at 3, so the error covers 3..4, the last token.
        assertEquals(3, d.getStartingOffset());
        assertEquals(4, d.getEndingOffset());
    }

    @Test
    public void kindsOfExpression() {
        // Text with neither "${" nor "#{" is a literal, not a composite.
        ELNode literal = parse("just text");
        assertTrue(literal.isLiteralExpression());
        assertFalse(literal.isCompositeExpression());

        ELNode composite = parse("a ${x} b");
        assertTrue(composite.isCompositeExpression());
        assertTrue(composite.isDynamicExpression());
        assertFalse(composite.isDeferredExpression());

        // A mix of a "${" part and a "#{" part reports as deferred.
        assertTrue(parse("${a} #{b}").isDeferredExpression());
    }

    @Test
    public void functionsAreCollectedOncePerPrefixAndName() {
        // With no function call, getFunctions gives null rather than an empty collection.
        assertNull(parse("${a + 1}").getFunctions());
        // f:g appears twice but is collected once. h:g has the same name under another prefix, so
        // the count is 2.
        assertEquals(2, parse("${f:g(1)} ${f:g(2)} ${h:g()}").getFunctions().size());
    }

    @Test
    public void functionEqualityFollowsTheResolvedInfo() {
        ELFunction plain = new ELFunction("f", "g");
        assertEquals(plain, new ELFunction("f", "g"));
        assertEquals(plain.hashCode(), new ELFunction("f", "g").hashCode());
        assertNotEquals(plain, new ELFunction("f", "h"));

        ELFunction resolved = new ELFunction("f", "g");
        resolved.setFunctionInfo(new FunctionInfoEx("g", "a.Fn", "int g(int)"));
        // Once an ELFunction is resolved, it is unequal to an unresolved one with the same prefix
        // and name, compared either way round.
        assertNotEquals(plain, resolved);
        assertNotEquals(resolved, plain);

        ELFunction same = new ELFunction("f", "g");
        // This signature differs from the one in resolved, yet the two compare equal with equal
        // hash codes. The class in the info, by contrast, does make them differ, as the next case
        // shows.
        same.setFunctionInfo(new FunctionInfoEx("g", "a.Fn", "int g(java.lang.String)"));
        assertEquals(resolved, same);
        assertEquals(resolved.hashCode(), same.hashCode());

        ELFunction otherClass = new ELFunction("f", "g");
        otherClass.setFunctionInfo(new FunctionInfoEx("g", "b.Fn", "int g(int)"));
        assertNotEquals(resolved, otherClass);
    }
}
