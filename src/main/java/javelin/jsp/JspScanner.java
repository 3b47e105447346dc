package javelin.jsp;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.nestedlang.TextBufferReader;
import com.bea.languages.jsptransition.schema.IQualifiedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javelin.jsp.parserruntime.Scanner;
import javelin.jsp.parserruntime.Symbol;

/**
 * Lexer for JSP pages and JSP documents. Every character goes into the token stream exactly once,
 * each token typed with its JspSymbol code; every symbol handed to the parser carries its token
 * as value, first and last token. The text of tags and directives (name and attributes) is left
 * whole in one token, the parser reads it through the tag language.
 *
 * Standard syntax: template text, &lt;%-- --%&gt;, &lt;%@ %&gt;, &lt;%! %&gt;, &lt;%= %&gt;,
 * &lt;% %&gt;, ${ } and #{ }, and tags whose prefix the action context knows. JSP documents
 * (XML syntax): every element is an action; XML prolog, comments and CDATA sections.
 */
public class JspScanner implements Scanner
{
    public JspScanner(TextBufferReader reader, IAnalyzer.ITokenStreamBuilder builder)
    {
        _reader = reader;
        _builder = builder;
    }

    /**
     * Where a tag with a prefix no taglib had declared yet was met; JspParser reports it when a
     * later taglib directive declares the prefix.
     */
    public static class ActionPrefixDiagnostic
    {
        ActionPrefixDiagnostic(ITokenStream tokenStream, int startingOffset, int endingOffset)
        {
            _tokenStream = tokenStream;
            _startingOffset = startingOffset;
            _endingOffset = endingOffset;
        }

        final ITokenStream _tokenStream;
        final int _startingOffset;
        final int _endingOffset;
    }

    public void setActionContext(IJspActionContext context)
    {
        _context = context;
    }

    public void setELIgnored(boolean ignored)
    {
        _isELIgnored = ignored;
    }

    public void setIsJspVersion2Dot1(boolean isJsp2Dot1)
    {
        _isJsp2Dot1 = isJsp2Dot1;
    }

    public void setIsDeferredSyntaxAllowedAsLiteral(boolean allowed)
    {
        _isDeferredSyntaxAllowedAsLiteral = allowed;
    }

    /** Tag files are scanned as pages are. */
    public void setIsTagFile(boolean isTagFile)
    {
    }

    public boolean isXmlDoc()
    {
        return _isXmlDoc;
    }

    public void setXmlDoc(boolean isXmlDoc)
    {
        _isXmlDoc = isXmlDoc;
    }

    /**
     * A tagdependent body is template text up to the end tag of the named action.
     */
    public void setTagDependent(boolean tagDependent, IQualifiedName name)
    {
        // A qualified name is matched as "prefix:name"; name is read only when tagDependent is
        // true.
        if (!tagDependent)
            _rawEnd = null;
        else if (name.getQualifier() == null)
            _rawEnd = name.getName();
        else
            _rawEnd = name.getQualifier() + ":" + name.getName();
    }

    /** True when the last token returned lacks its closing delimiter. */
    public boolean isUnterminated()
    {
        return _unterminated;
    }

    public Symbol next_token() throws IOException
    {
        // The whole text is read on the first call; every offset below is a position in it.
        if (_text == null)
            _text = readAll();
        // Reset on every call, so isUnterminated describes only the token this call returns.
        _unterminated = false;
        // Runs before the raw-end check, so a script body opened by the start tag returned last
        // time is scanned raw from its first character.
        checkScriptBody();

        if (_pos >= _text.length())
            return new Symbol(JspSymbol.EOF);

        // Inside CDATA the section end is looked for before any tag or raw end.
        if (_inCDATA)
            return scanCDATAText();

        if (_rawEnd != null)
        {
            // Reaching the end tag ends the raw body; the end tag itself is then scanned as any
            // other construct.
            if (isRawEnd(_pos))
                _rawEnd = null;
            else
                return scanRawText();
        }

        if (startsConstruct(_pos))
            return scanConstruct();
        return scanTemplate();
    }

    /**
     * The body of a standard scripting action (jsp:scriptlet, jsp:declaration, jsp:expression) is
     * script: it is scanned as raw text up to its end tag. Decided after the parser took the start
     * tag, so that namespaces declared on it are known.
     */
    private void checkScriptBody()
    {
        String name = _pendingStart;
        _pendingStart = null;
        // A raw end already set by the parser, as for a tagdependent body, is kept.
        if (name == null || _rawEnd != null)
            return;
        int colon = name.indexOf(':');
        // Without a colon, colon is -1, so the local name is the whole name and the prefix is
        // empty.
        String local = name.substring(colon + 1);
        if ((local.equals("scriptlet") || local.equals("declaration") || local.equals("expression"))
            && _context.isWellKnownActionPrefix(colon < 0 ? "" : name.substring(0, colon)))
            _rawEnd = name;
    }

    /**
     * Whether a token other than template text starts at i. A tag with a prefix that is not an
     * action prefix stays template text; the place of its first use is remembered.
     */
    private boolean startsConstruct(int i)
    {
        char ch = _text.charAt(i);
        if (ch == '$' || ch == '#')
            return elTypeAt(i) != JspSymbol.TEMPLATE;
        // A '<' as the last character is template text; scanConstruct relies on i + 1 being in
        // range.
        if (ch != '<' || i + 1 >= _text.length())
            return false;

        char next = _text.charAt(i + 1);
        if (_isXmlDoc)
        {
            if (next == '!')
                return _text.startsWith("<!--", i) || _text.startsWith("<![CDATA[", i);
            if (next == '?')
                return isXmlProlog(i);
            // In a JSP document every element, prefixed or not, is an action.
            int nameStart = next == '/' ? i + 2 : i + 1;
            return nameStart < _text.length() && isNameStart(_text.charAt(nameStart));
        }

        if (next == '%')
            return true;
        int nameStart = next == '/' ? i + 2 : i + 1;
        int nameEnd = nameEnd(nameStart);
        int colon = _text.indexOf(':', nameStart);
        // Outside JSP documents an unprefixed tag, or one whose colon lies past its name, stays
        // template text.
        if (nameEnd == nameStart || colon < 0 || colon >= nameEnd)
            return false;
        String prefix = _text.substring(nameStart, colon);
        if (_context.isActionPrefix(prefix))
            return true;
        // Only start tags are recorded, with the text offsets of the '<' and of the name end.
        if (next != '/' && !_context.isUndeclaredActionPrefix(prefix))
            _undeclared.add(new Object[] { prefix, Integer.valueOf(i), Integer.valueOf(nameEnd) });
        return false;
    }

    private Symbol scanConstruct()
    {
        int i = _pos;
        char ch = _text.charAt(i);
        if (ch == '$' || ch == '#')
            return scanEL(elTypeAt(i));

        // Tried before "<%", which matches every scripting form; "<%@", "<%!" and "<%=" must come
        // before it too.
        if (_text.startsWith("<%--", i))
            return scanDelimited(JspSymbol.COMMENT, "--%>", 4, false);
        if (_text.startsWith("<%@", i))
        {
            // findEnd skips "%>" inside quoted attribute values; without a closer the rest of the
            // text becomes one error token.
            int end = findEnd(i + 3, "%>");
            return end < 0 ? error() : token(JspSymbol.DIRECTIVE, end - i);
        }
        if (_text.startsWith("<%!", i))
            return scanDelimited(JspSymbol.DECLARATION, "%>", 3, true);
        if (_text.startsWith("<%=", i))
            return scanDelimited(JspSymbol.EXPRESSION, "%>", 3, true);
        if (_text.startsWith("<%", i))
            return scanDelimited(JspSymbol.SCRIPTLET, "%>", 2, true);
        // In standard syntax startsConstruct treats "<!" and "<?" as template text, so these forms
        // are only reached in a JSP document.
        if (_text.startsWith("<!--", i))
            return scanDelimited(JspSymbol.COMMENT, "-->", 4, false);
        if (_text.startsWith("<![CDATA[", i))
        {
            _inCDATA = true;
            return token(JspSymbol.CDATAStart, 9);
        }
        if (_text.startsWith("<?", i))
            return scanDelimited(JspSymbol.XML_PROLOG, "?>", 2, false);

        // startsConstruct made sure a character follows '<'. An end tag ends at its first '>',
        // quotes are not considered.
        if (_text.charAt(i + 1) == '/')
        {
            int end = _text.indexOf('>', i + 2);
            return end < 0 ? error() : token(JspSymbol.ACTION_END, end + 1 - i);
        }
        int end = findEnd(i + 1, ">");
        if (end < 0)
            return error();
        // end is just past '>', so end - 2 is the character before it: for "<a:b/>" at 0, end is 6
        // and charAt(4) is '/'.
        if (_text.charAt(end - 2) == '/')
            return token(JspSymbol.ACTION_EMPTY, end - i);
        // Kept for checkScriptBody on the next call; an empty tag has no body to decide.
        _pendingStart = _text.substring(i + 1, nameEnd(i + 1));
        return token(JspSymbol.ACTION_START, end - i);
    }

    /**
     * A construct ending at the first closer after skip characters. Without a closer, script
     * runs to the end of the text, marked unterminated and reported; anything else becomes an
     * error token.
     */
    private Symbol scanDelimited(int type, String closer, int skip, boolean isScript)
    {
        // The search starts after the opener, so its own characters cannot close it: "<%>" is not
        // a closed scriptlet.
        int end = _text.indexOf(closer, _pos + skip);
        if (end >= 0)
            return token(type, end + closer.length() - _pos);
        if (!isScript)
            return error();
        Symbol sym = token(type, _text.length() - _pos);
        _unterminated = true;
        // Reported on the token just added, which runs to the end of the text.
        _builder.addDiagnostic("jsp.scripting.unterminated", _lastToken, null, Diagnostic.Severity.ERROR);
        return sym;
    }

    /** The rest of the text as an error token. */
    private Symbol error()
    {
        // Consuming everything makes the next call answer EOF.
        return token(JspSymbol.ERROR, _text.length() - _pos);
    }

    /**
     * The token type ${ or #{ at i starts: EL; DEFERREDEL for #{ in JSP 2.1 unless it is allowed
     * as a literal; TEMPLATE when EL is ignored, the brace is missing or a backslash escapes it.
     */
    private int elTypeAt(int i)
    {
        if (_isELIgnored || i + 1 >= _text.length() || _text.charAt(i + 1) != '{'
            || (i > 0 && _text.charAt(i - 1) == '\\'))
            return JspSymbol.TEMPLATE;
        if (_text.charAt(i) == '$')
            return JspSymbol.EL;
        return _isJsp2Dot1 && !_isDeferredSyntaxAllowedAsLiteral ? JspSymbol.DEFERREDEL : JspSymbol.TEMPLATE;
    }

    /**
     * An expression up to its closing brace; braces inside EL string literals do not count. An
     * unclosed expression runs to the end of the text, marked unterminated.
     */
    private Symbol scanEL(int type)
    {
        int len = _text.length();
        // Starts past the two-character opener. Braces do not nest: the first '}' outside a quoted
        // literal ends the expression.
        for (int i = _pos + 2; i < len; i++)
        {
            char ch = _text.charAt(i);
            if (ch == '}')
                return token(type, i + 1 - _pos);
            if (ch == '"' || ch == '\'')
            {
                for (i++; i < len && _text.charAt(i) != ch; i++)
                {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal.
                    if (_text.charAt(i) == '\\')
                        i++;
                }
            }
        }
        Symbol sym = token(type, len - _pos);
        _unterminated = true;
        return sym;
    }

    private Symbol scanTemplate()
    {
        // Starts one past _pos, where next_token found no construct, so every call consumes at
        // least one character.
        int end = _pos + 1;
        while (end < _text.length() && !startsConstruct(end))
            end++;
        int start = _pos;
        Symbol sym = token(JspSymbol.TEMPLATE, end - start);
        for (int i = 0; i < _undeclared.size(); i++)
        {
            Object[] use = _undeclared.get(i);
            String prefix = (String) use[0];
            if (!_context.isUndeclaredActionPrefix(prefix))
            {
                // Recorded offsets are text positions; adding the token's stream offset minus its
                // text start converts them. Token at stream offset 100 for text start 40: a use at
                // 45..52 becomes 105..112.
                int offset = _lastToken.getStartingOffset() - start;
                _context.saveUndeclaredActionPrefixDiagnostic(prefix, new ActionPrefixDiagnostic(
                    _builder.getTokenStream(), offset + ((Integer) use[1]).intValue(), offset + ((Integer) use[2]).intValue()));
            }
        }
        // Cleared so each recorded use is considered only once.
        _undeclared.clear();
        return sym;
    }

    /**
     * Text of a CDATA section up to "]]&gt;"; outside script and tagdependent bodies EL in it is
     * still scanned.
     */
    private Symbol scanCDATAText()
    {
        if (_text.startsWith("]]>", _pos))
        {
            _inCDATA = false;
            return token(JspSymbol.CDATAEnd, 3);
        }
        // In a raw body, EL inside CDATA is template text too.
        boolean withEL = _rawEnd == null;
        if (withEL && elTypeAt(_pos) != JspSymbol.TEMPLATE)
            return scanEL(elTypeAt(_pos));
        int end = _pos + 1;
        // Stops before "]]>" so the next call returns CDATAEnd.
        while (end < _text.length() && !_text.startsWith("]]>", end)
               && !(withEL && elTypeAt(end) != JspSymbol.TEMPLATE))
            end++;
        return token(JspSymbol.TEMPLATE, end - _pos);
    }

    /** Template text of a raw body, up to its end tag or (in a JSP document) a CDATA section. */
    private Symbol scanRawText()
    {
        // Only in a JSP document is a CDATA section inside a raw body tokenized as such.
        if (_isXmlDoc && _text.startsWith("<![CDATA[", _pos))
        {
            _inCDATA = true;
            return token(JspSymbol.CDATAStart, 9);
        }
        int end = _pos + 1;
        while (end < _text.length() && !isRawEnd(end) && !(_isXmlDoc && _text.startsWith("<![CDATA[", end)))
            end++;
        return token(JspSymbol.TEMPLATE, end - _pos);
    }

    private boolean isRawEnd(int i)
    {
        if (!_text.startsWith("</", i) || !_text.startsWith(_rawEnd, i + 2))
            return false;
        int after = i + 2 + _rawEnd.length();
        // The name must be followed by '>', whitespace or the end of text, so "</jsp:scriptlets>"
        // does not end a jsp:scriptlet body.
        return after >= _text.length() || _text.charAt(after) == '>' || Character.isWhitespace(_text.charAt(after));
    }

    private boolean isXmlProlog(int i)
    {
        // Only "<?xml" followed by whitespace; other processing instructions such as
        // "<?xml-stylesheet" stay template text.
        return _text.startsWith("<?xml", i) && i + 5 < _text.length() && Character.isWhitespace(_text.charAt(i + 5));
    }

    /**
     * The offset just past closer, found from i on outside quoted attribute values; -1 when the
     * closer is missing. A value that is a request-time expression ("&lt;%= %&gt;", in a JSP
     * document "%= %") ends only at the expression's end, so quotes inside it do not count; outside
     * JSP documents a backslash escapes the next character of a value. If the quotes do not pair,
     * the first closer ends the construct.
     */
    private int findEnd(int start, String closer)
    {
        int len = _text.length();
        int i = start;
        String open = _isXmlDoc ? "%=" : "<%=";
        while (i < len)
        {
            char ch = _text.charAt(i);
            if (_text.startsWith(closer, i))
                return i + closer.length();
            if (ch == '"' || ch == '\'')
            {
                String close = (_isXmlDoc ? "%" : "%>") + ch;
                // A value opening with a request-time expression ends at "%>" plus the quote ("%"
                // plus the quote in a document), so value="<%= m.get("k") %>" is skipped whole
                // despite its inner quotes.
                int exprEnd = _text.startsWith(open, i + 1) ? _text.indexOf(close, i + 1 + open.length()) : -1;
                if (exprEnd >= 0)
                    i = exprEnd + close.length();
                else
                {
                    for (i++; i < len && _text.charAt(i) != ch; i++)
                    {
                        // Outside JSP documents a backslash escapes the next character of a value.
                        if (_text.charAt(i) == '\\' && !_isXmlDoc)
                            i++;
                    }
                    // An unclosed quote stops the scan; the fallback below takes the first closer.
                    if (i >= len)
                        break;
                    i++;
                }
            }
            else
                i++;
        }
        // Fallback for quotes that do not pair: the first closer from start, quoted or not.
        int end = _text.indexOf(closer, start);
        return end < 0 ? -1 : end + closer.length();
    }

    private int nameEnd(int i)
    {
        int len = _text.length();
        // Answers i itself when no name starts there, which is an empty name.
        if (i >= len || !isNameStart(_text.charAt(i)))
            return i;
        for (i++; i < len && isNamePart(_text.charAt(i)); i++)
            ;
        return i;
    }

    private static boolean isNameStart(char ch)
    {
        return Character.isLetter(ch) || ch == '_' || ch == ':';
    }

    private static boolean isNamePart(char ch)
    {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == ':' || ch == '.' || ch == '-';
    }

    private Symbol token(int type, int size)
    {
        // Token sizes add up to the text length, so every character lands in exactly one token.
        _pos += size;
        _lastToken = _builder.addNextToken(type, size);
        return new Symbol(type, _lastToken, _lastToken, _lastToken);
    }

    private String readAll() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = _reader.read(buf, 0, buf.length)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }

    private final TextBufferReader _reader;
    private final IAnalyzer.ITokenStreamBuilder _builder;
    private IJspActionContext _context;
    private String _text;
    private int _pos;
    private IToken _lastToken;
    private boolean _unterminated;

    private boolean _isELIgnored;
    private boolean _isJsp2Dot1;
    private boolean _isDeferredSyntaxAllowedAsLiteral;
    private boolean _isXmlDoc;

    /** Inside a CDATA section of a JSP document. */
    private boolean _inCDATA;
    /** Name of the action whose body is scanned raw, up to its end tag; null otherwise. */
    private String _rawEnd;
    /** Name of the action start tag just returned, until its body kind is decided. */
    private String _pendingStart;
    /** Uses of undeclared prefixes in the template text being scanned: prefix, start, end. */
    private final List<Object[]> _undeclared = new ArrayList<Object[]>();
}
