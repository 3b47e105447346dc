/*
 * Checks JspScanner's tokens for each JSP construct and the switches that change them: EL
 * ignoring, JSP 2.1 deferred syntax, XML documents and undeclared action prefixes. Context
 * supplies the prefix answers the scanner asks for. scan creates a scanner only when none exists,
 * so a test can call scanner(...) to set flags first. Setting _scanner to null makes the next scan
 * build a default scanner. Every token is also collected in _tokens for later lexeme checks.
 */
package javelin.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.lang.SimpleTokenStreamBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.jsp.parserruntime.Symbol;

import org.junit.Test;

public class JspScannerTest
{
    /** Prefixes "jsp" (the standard actions) and "c" are declared. */
    static class Context implements IJspActionContext
    {
        /**
         * Prefixes treated as declared action prefixes.
         */
        Set<String> declared = new HashSet<String>();
        /**
         * Filled by the scanner through saveUndeclaredActionPrefixDiagnostic; keyed by prefix, so
         * it holds one entry per prefix.
         */
        Map<String, Object> undeclared = new HashMap<String, Object>();

        Context()
        {
            declared.add("jsp");
            declared.add("c");
        }

        public boolean isActionPrefix(String prefix)
        {
            return declared.contains(prefix);
        }

        public boolean isWellKnownActionPrefix(String prefix)
        {
            return "jsp".equals(prefix);
        }

        public boolean isUndeclaredActionPrefix(String prefix)
        {
            return undeclared.containsKey(prefix);
        }

        public void saveUndeclaredActionPrefixDiagnostic(String prefix, Object obj)
        {
            undeclared.put(prefix, obj);
        }
    }

    Context _context = new Context();
    SimpleTokenStreamBuilder _builder;
    JspScanner _scanner;
    List<IToken> _tokens = new ArrayList<IToken>();

    /**
     * Makes a fresh builder and scanner over text and connects the shared context; it returns the
     * scanner so a test can set flags before scanning.
     */
    private JspScanner scanner(String text)
    {
        _builder = new SimpleTokenStreamBuilder(null, text);
        _scanner = new JspScanner(new TextBufferReader(_builder.getTokenStream().getTextBuffer()), _builder);
        _scanner.setActionContext(_context);
        return _scanner;
    }

    /** Scans to the end; the tokens are contiguous and cover the text. */
    private String scan(String text) throws Exception
    {
        // A scanner prepared by scanner(...) was built over its own text, so the text passed here
        // must be the same for the length check to hold.
        if (_scanner == null)
            scanner(text);
        StringBuilder types = new StringBuilder();
        int offset = 0;
        // JspSymbol.EOF ends the loop; each symbol's value is its token, whose type must equal the
        // symbol number.
        for (Symbol sym = _scanner.next_token(); sym.sym != JspSymbol.EOF; sym = _scanner.next_token())
        {
            IToken token = (IToken) sym.value;
            assertEquals(sym.sym, token.getType());
            assertEquals(offset, token.getStartingOffset());
            offset = token.getEndingOffset();
            _tokens.add(token);
            types.append(types.length() == 0 ? "" : " ").append(sym.sym);
        }
        assertEquals(text.length(), offset);
        return types.toString();
    }

    private List<String> diagnostics()
    {
        List<String> ret = new ArrayList<String>();
        for (Diagnostic diag : _builder.getTokenStream().getDiagnosticList().get(false, Diagnostic.Severity.INFO))
            ret.add(diag.getMessage());
        return ret;
    }

    @Test
    public void tokenClassesOfEachConstruct() throws Exception
    {
        String page = "<%@ page import=\"java.util.*\" %>\n<%-- note --%><%! int i; %><%= i %><% i++; %>"
            + "<p>${a}</p><c:out value=\"a>b\"/><c:if test=\"x\">t</c:if>";
        // Thirteen symbol numbers for the thirteen lexemes below, one each; the newline after the
        // directive and each HTML tag are separate tokens.
        assertEquals("6 10 5 7 8 9 10 13 10 4 2 10 3", scan(page));

        String[] lexemes = { "<%@ page import=\"java.util.*\" %>", "\n", "<%-- note --%>", "<%! int i; %>",
            "<%= i %>", "<% i++; %>", "<p>", "${a}", "</p>", "<c:out value=\"a>b\"/>", "<c:if test=\"x\">", "t",
            "</c:if>" };
        String[] classes = { "jsp.element", "jsp.template", "jsp.comment", "jsp.element", "jsp.element",
            "jsp.element", "jsp.template", "jsp.template", "jsp.template", "jsp.element", "jsp.element",
            "jsp.template", "jsp.element" };
        // getTokenName sorts tokens into element, template and comment classes; ${a} counts as
        // template and the c actions as element.
        JspTokenInfoFeature feature = new JspTokenInfoFeature();
        for (int i = 0; i < lexemes.length; i++)
        {
            assertEquals(lexemes[i], _tokens.get(i).getLexeme());
            assertEquals(classes[i], feature.getTokenName(_tokens.get(i)));
        }
        assertTrue(diagnostics().isEmpty());
    }

    @Test
    public void elIgnoredIsTemplateText() throws Exception
    {
        // By default ${b} is its own token, splitting the text in three.
        assertEquals("10 13 10", scan("a ${b} c"));

        _scanner = null;
        scanner("a ${b} c").setELIgnored(true);
        // With EL ignored the whole text is a single token.
        assertEquals("10", scan("a ${b} c"));

        // a backslash escapes the expression
        _scanner = null;
        // The reset gives a default scanner again, and the text still comes back as one token.
        assertEquals("10", scan("a \\${b} c"));
    }

    @Test
    public void deferredSyntax() throws Exception
    {
        // JSP 2.0: #{ means nothing
        assertEquals("10", scan("a #{b}"));

        // JSP 2.1: an error in template text (the parser reports it) unless allowed as a literal
        scanner("a #{b}").setIsJspVersion2Dot1(true);
        // With the 2.1 flag, #{b} comes out as a second token of another type.
        assertEquals("10 15", scan("a #{b}"));

        scanner("a #{b}").setIsJspVersion2Dot1(true);
        _scanner.setIsDeferredSyntaxAllowedAsLiteral(true);
        // Allowing it as a literal brings back a single text token even with the 2.1 flag set.
        assertEquals("10", scan("a #{b}"));
    }

    @Test
    public void undeclaredPrefixIsTemplateAndRemembered() throws Exception
    {
        // x is not declared, so both tags and the text between them scan as one template token,
        // and the context records x.
        assertEquals("10", scan("<x:y a='1'>t</x:y><x:z/>"));
        JspScanner.ActionPrefixDiagnostic diag = (JspScanner.ActionPrefixDiagnostic) _context.undeclared.get("x");
        // the first use, "<x:y"
        assertEquals(0, diag._startingOffset);
        // Offsets 0 to 4 cover <x:y, so the saved diagnostic points at the first tag, not at the
        // later <x:z.
        assertEquals(4, diag._endingOffset);
        // One entry for x, though x is used in three tags.
        assertEquals(1, _context.undeclared.size());
    }

    @Test
    public void unterminatedScriptletAndComment() throws Exception
    {
        // The first next_token returns the text a; the next gives the scriptlet that runs to the
        // end.
        scanner("a <% x++;").next_token();
        assertEquals(JspSymbol.SCRIPTLET, _scanner.next_token().sym);
        assertTrue(_scanner.isUnterminated());
        // An unterminated scriptlet leaves this diagnostic in the token stream.
        assertEquals("[jsp.scripting.unterminated]", diagnostics().toString());

        _scanner = null;
        // An unclosed JSP comment, like the unclosed action tag below, ends as a token of another
        // type rather than as a comment or element.
        assertEquals("10 1", scan("a <%-- x"));
        _scanner = null;
        assertEquals("10 1", scan("a <c:out value='x'"));
    }

    @Test
    public void scriptingActionBodyIsRaw() throws Exception
    {
        // Inside jsp:scriptlet, the < and ${x} in the body start neither a tag nor EL; the body is
        // one token between the start and end tags.
        assertEquals("2 10 3", scan("<jsp:scriptlet>if (a<b) s = \"${x}\";</jsp:scriptlet>"));
        assertEquals("if (a<b) s = \"${x}\";", _tokens.get(1).getLexeme());
    }

    @Test
    public void jspDocument() throws Exception
    {
        String doc = "<?xml version=\"1.0\"?><jsp:root><!-- c --><p a=\"1\"><![CDATA[<x>${y}]]></p><br/></jsp:root>";
        // In XML document mode the prolog, the XML comment and the parts of the CDATA section get
        // their own tokens, and ${y} inside CDATA is still split out.
        scanner(doc).setXmlDoc(true);
        assertEquals("14 2 5 2 11 10 13 12 3 4 3", scan(doc));
        assertFalse(_scanner.isUnterminated());
    }
}
