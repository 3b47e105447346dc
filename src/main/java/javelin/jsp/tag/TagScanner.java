package javelin.jsp.tag;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IToken;
import com.bea.languages.IAnalyzer;
import com.bea.languages.jsp.nestedlang.TextBufferReader;

import java.io.IOException;

import javelin.jsp.parserruntime.Scanner;
import javelin.jsp.parserruntime.Symbol;

/**
 * Lexer for the text of a tag: the tag name followed by attributes, as JspParser hands it over
 * without the delimiters ("c:out value='x'" for <c:out value='x'/>, " page import='x' " for a
 * directive). Every character goes into the token stream exactly once; whitespace tokens are not
 * handed to the parser. A value written as a request-time expression ("<%= x %>", or "%= x %" in
 * an XML document) is one EXPR_VALUE token, quotes included.
 */
public class TagScanner implements Scanner
{
    // Token types
    public static final int EOF = 0;
    public static final int ERROR = 1;
    public static final int WHITESPACE = 3;
    public static final int TAG_NAME = 4;
    public static final int ATTR_NAME = 5;
    public static final int EQUALS = 6;
    public static final int EXPR_VALUE = 7;
    public static final int ATTR_VALUE = 8;

    private TextBufferReader _reader;
    private IAnalyzer.ITokenStreamBuilder _builder;
    private boolean _isXMLDocument;
    private String _text;
    private int _pos;
    private boolean _sawName;
    private IToken _lastToken;

    public TagScanner(TextBufferReader reader, IAnalyzer.ITokenStreamBuilder builder, boolean isXMLDocument)
    {
        _reader = reader;
        _builder = builder;
        _isXMLDocument = isXMLDocument;
    }

    boolean isXMLDocument()
    {
        return _isXMLDocument;
    }

    /**
     * Returns the next symbol; at the end of the input, and on every call after it, an EOF symbol
     * carrying the last token. A value symbol's value is Boolean.TRUE when the closing quote is
     * missing.
     */
    public Symbol next_token() throws IOException
    {
        // The whole input is read on the first call; _pos is an offset into it from then on.
        if (_text == null)
            _text = readAll();

        int len = _text.length();
        // Whitespace goes into the token stream but is never returned. One pass is enough because
        // the run is maximal and every other token ends at a non-blank or at the end.
        if (_pos < len && Character.isWhitespace(_text.charAt(_pos)))
        {
            int end = _pos;
            while (end < len && Character.isWhitespace(_text.charAt(end)))
                end++;
            addToken(WHITESPACE, end - _pos);
        }
        if (_pos >= len)
            return new Symbol(EOF, null, _lastToken, _lastToken);

        char ch = _text.charAt(_pos);
        if (isNameStart(ch))
        {
            int end = _pos + 1;
            while (end < len && isNamePart(_text.charAt(end)))
                end++;
            // the first name is the tag's, every later one an attribute's
            int type = _sawName ? ATTR_NAME : TAG_NAME;
            _sawName = true;
            IToken token = addToken(type, end - _pos);
            return new Symbol(type, null, token, token);
        }
        if (ch == '=')
        {
            IToken token = addToken(EQUALS, 1);
            return new Symbol(EQUALS, null, token, token);
        }
        if (ch == '"' || ch == '\'')
            return scanValue(ch);

        // a run of characters that start no token
        int end = _pos + 1;
        // The run stops at anything that can start a token. In "a #! b", "#!" is one ERROR token
        // of size 2, and a digit is part of such a run.
        while (end < len && !startsToken(_text.charAt(end)))
            end++;
        IToken token = addToken(ERROR, end - _pos);
        // The diagnostic is added here, which is why reportSyntaxError skips ERROR symbols.
        _builder.addDiagnostic("jsp.tag.bad-token", token, null, Diagnostic.Severity.ERROR);
        return new Symbol(ERROR, null, token, token);
    }

    /**
     * Reports a syntax error the parser met at sym. Bad characters were reported when scanned, and
     * an empty input has no token to report on.
     */
    void reportSyntaxError(Symbol sym)
    {
        if (sym.sym != ERROR && sym.first != null)
            _builder.addDiagnostic("jsp.tag.syntax-error", sym.first, null, Diagnostic.Severity.ERROR);
    }

    /**
     * A quoted value. One whose text is exactly a request-time expression ("<%=" ... "%>", or
     * "%=" ... "%" in an XML document) is an EXPR_VALUE, and quotes inside the expression do not
     * end it. Otherwise the value ends at the next matching quote; outside XML documents a
     * backslash escapes the character after it.
     */
    private Symbol scanValue(char quote)
    {
        int len = _text.length();
        String open = _isXMLDocument ? "%=" : "<%=";
        // The close includes the quote, so a "%>" not followed by the same quote does not end the
        // expression.
        String close = (_isXMLDocument ? "%" : "%>") + quote;
        if (_text.startsWith(open, _pos + 1))
        {
            // Without a close the value is scanned as a plain quoted value below.
            int end = _text.indexOf(close, _pos + 1 + open.length());
            if (end >= 0)
            {
                // For "<%= x %>" at _pos 0, close is found at 7 and the size is 7 + 3 - 0 = 10,
                // the whole value with both quotes.
                IToken token = addToken(EXPR_VALUE, end + close.length() - _pos);
                return new Symbol(EXPR_VALUE, Boolean.FALSE, token, token);
            }
        }

        int end = _pos + 1;
        while (end < len)
        {
            char ch = _text.charAt(end);
            // A backslash as the last character is counted alone, so end never passes len.
            if (ch == '\\' && !_isXMLDocument && end + 1 < len)
            {
                end += 2;
                continue;
            }
            end++;
            if (ch == quote)
            {
                IToken token = addToken(ATTR_VALUE, end - _pos);
                return new Symbol(ATTR_VALUE, Boolean.FALSE, token, token);
            }
        }
        // An unterminated value takes everything up to the end of the input.
        IToken token = addToken(ATTR_VALUE, len - _pos);
        _builder.addDiagnostic("jsp.tag.attr.unterminated", token, null, Diagnostic.Severity.ERROR);
        return new Symbol(ATTR_VALUE, Boolean.TRUE, token, token);
    }

    private static boolean isNameStart(char ch)
    {
        return Character.isLetter(ch) || ch == '_' || ch == ':';
    }

    private static boolean isNamePart(char ch)
    {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == ':' || ch == '.' || ch == '-';
    }

    private static boolean startsToken(char ch)
    {
        return Character.isWhitespace(ch) || isNameStart(ch) || ch == '=' || ch == '"' || ch == '\'';
    }

    private IToken addToken(int type, int size)
    {
        // _pos and the builder advance together, so tokens must be added in text order and their
        // sizes must sum to the text's length.
        _pos += size;
        _lastToken = _builder.addNextToken(type, size);
        return _lastToken;
    }

    private String readAll() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int n;
        // The loop stops at -1 (end of input) and also on a read of 0.
        while ((n = _reader.read(buf, 0, buf.length)) > 0)
            sb.append(buf, 0, n);
        return sb.toString();
    }
}
