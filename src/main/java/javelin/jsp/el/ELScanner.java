/*
 * Splits the input into symbols in two modes: template mode returns whole text runs and the "$" of
 * each "${", and expression mode returns EL tokens until a "}" switches back. The whole input is
 * read on the first call. Each symbol is made by symbol, which advances _pos and appends a builder
 * token of the same length, so the builder's tokens stay aligned with the text.
 */
package javelin.jsp.el;

import com.bea.compiler.IToken;
import com.bea.languages.IAnalyzer;

import java.io.IOException;
import java.io.Reader;

import javelin.jsp.parserruntime.Scanner;
import javelin.jsp.parserruntime.Symbol;

/**
 * Lexer for JSP 2.0 EL text. Text outside "${" ... "}" is template text and comes back as one
 * STRING_LITERAL symbol per run; inside, the EL tokens use the ELSymbol ids. Every character of
 * the input is added to the token stream exactly once, whitespace as WHITESPACE tokens that are
 * not handed to the parser.
 */
public class ELScanner implements Scanner
{
    private Reader _reader;
    private IAnalyzer.ITokenStreamBuilder _builder;
    /**
     * The whole input, read on the first next_token call; _pos is the offset of the next unscanned
     * character.
     */
    private String _text;
    private int _pos;
    /**
     * True from the "$" of a "${" until the "}" that closes it; next_token picks its mode by this
     * flag.
     */
    private boolean _inExpression;
    /**
     * The last token handed to the builder; EOF symbols reuse it, so they carry null when nothing
     * has been scanned.
     */
    private IToken _lastToken;

    public ELScanner(Reader reader, IAnalyzer.ITokenStreamBuilder builder)
    {
        _reader = reader;
        _builder = builder;
    }

    public Symbol next_token() throws Exception
    {
        if (_text == null)
        {
            _text = readAll();
        }
        if (!_inExpression)
        {
            return nextTemplateToken();
        }
        int len = _text.length();
        // Each whitespace run becomes one WHITESPACE token of the run's length, which keeps
        // builder offsets in step with the text while no symbol is returned for it.
        while (_pos < len && Character.isWhitespace(_text.charAt(_pos)))
        {
            int start = _pos;
            while (_pos < len && Character.isWhitespace(_text.charAt(_pos)))
            {
                _pos++;
            }
            _lastToken = _builder.addNextToken(ELSymbol.WHITESPACE, _pos - start);
        }
        if (_pos >= len)
        {
            return new Symbol(ELSymbol.EOF, null, _lastToken, _lastToken);
        }
        char ch = _text.charAt(_pos);
        // Words follow Java identifier rules, so "a_b1" is one word; wordType then sorts out
        // operator words, literals and keywords.
        if (Character.isJavaIdentifierStart(ch))
        {
            int end = _pos + 1;
            while (end < len && Character.isJavaIdentifierPart(_text.charAt(end)))
            {
                end++;
            }
            String word = _text.substring(_pos, end);
            return symbol(wordType(word), end - _pos);
        }
        // A dot starts a number only when a digit follows, so ".5" is a float but "a.b" yields
        // DOT.
        if (Character.isDigit(ch) || (ch == '.' && _pos + 1 < len && Character.isDigit(_text.charAt(_pos + 1))))
        {
            return scanNumber();
        }
        if (ch == '\'' || ch == '"')
        {
            return scanString(ch);
        }
        // next is 0 at the end of input, which matches none of the second characters tested below.
        char next = _pos + 1 < len ? _text.charAt(_pos + 1) : 0;
        switch (ch)
        {
        case '}':
            // The first "}" leaves expression mode, so a "{" inside does not nest; a "}" inside
            // quotes never reaches here because scanString consumes it.
            _inExpression = false;
            return symbol(ELSymbol.RCURLY, 1);
        case '{':
            return symbol(ELSymbol.LCURLY, 1);
        case '(':
            return symbol(ELSymbol.LPAREN, 1);
        case ')':
            return symbol(ELSymbol.RPAREN, 1);
        case '[':
            return symbol(ELSymbol.LBRAC, 1);
        case ']':
            return symbol(ELSymbol.RBRAC, 1);
        case '.':
            return symbol(ELSymbol.DOT, 1);
        case ',':
            return symbol(ELSymbol.COMMA, 1);
        case ':':
            return symbol(ELSymbol.COLON, 1);
        case '?':
            return symbol(ELSymbol.QUESTION, 1);
        case '+':
            return symbol(ELSymbol.PLUS, 1);
        case '-':
            return symbol(ELSymbol.MINUS, 1);
        case '*':
            return symbol(ELSymbol.MULT, 1);
        case '/':
            return symbol(ELSymbol.DIV, 1);
        case '%':
            return symbol(ELSymbol.MOD, 1);
        case '$':
            return symbol(ELSymbol.DOLLAR, 1);
        case '=':
            // A lone "=", "&" or "|" becomes a one-character error symbol, which the parser then
            // reports as a syntax error.
            return next == '=' ? symbol(ELSymbol.EQ, 2) : symbol(ELSymbol.error, 1);
        case '!':
            // A lone "!" is NOT, the same symbol as the word "not".
            return next == '=' ? symbol(ELSymbol.NOTEQ, 2) : symbol(ELSymbol.NOT, 1);
        case '<':
            return next == '=' ? symbol(ELSymbol.LE, 2) : symbol(ELSymbol.LT, 1);
        case '>':
            return next == '=' ? symbol(ELSymbol.GE, 2) : symbol(ELSymbol.GT, 1);
        case '&':
            return next == '&' ? symbol(ELSymbol.AND, 2) : symbol(ELSymbol.error, 1);
        case '|':
            return next == '|' ? symbol(ELSymbol.OR, 2) : symbol(ELSymbol.error, 1);
        default:
            return symbol(ELSymbol.error, 1);
        }
    }

    /**
     * Template text runs up to the next "${" that is not escaped as "\${"; the "${" itself comes
     * back as DOLLAR and LCURLY.
     */
    private Symbol nextTemplateToken()
    {
        int len = _text.length();
        if (_pos >= len)
        {
            return new Symbol(ELSymbol.EOF, null, _lastToken, _lastToken);
        }
        // Only the "$" is returned here; the mode switch makes the following "{" scan as LCURLY.
        if (_text.startsWith("${", _pos))
        {
            Symbol dollar = symbol(ELSymbol.DOLLAR, 1);
            _inExpression = true;
            return dollar;
        }
        int end = _pos;
        while (end < len)
        {
            // A "${" preceded by a backslash stays in the text run with its backslash, so "\${a}"
            // is one STRING_LITERAL; the end == 0 test keeps charAt off index -1.
            if (_text.startsWith("${", end) && (end == 0 || _text.charAt(end - 1) != '\\'))
            {
                break;
            }
            end++;
        }
        return symbol(ELSymbol.STRING_LITERAL, end - _pos);
    }

    private Symbol scanNumber()
    {
        int len = _text.length();
        int end = _pos;
        boolean fFloat = false;
        while (end < len && Character.isDigit(_text.charAt(end)))
        {
            end++;
        }
        // A dot after the digits makes a float even with no fraction digits, so "3." is
        // FLOATING_POINT_LITERAL.
        if (end < len && _text.charAt(end) == '.')
        {
            fFloat = true;
            end++;
            while (end < len && Character.isDigit(_text.charAt(end)))
            {
                end++;
            }
        }
        if (end < len && (_text.charAt(end) == 'e' || _text.charAt(end) == 'E'))
        {
            int exp = end + 1;
            if (exp < len && (_text.charAt(exp) == '+' || _text.charAt(exp) == '-'))
            {
                exp++;
            }
            // the exponent counts only when digits follow it
            if (exp < len && Character.isDigit(_text.charAt(exp)))
            {
                fFloat = true;
                end = exp;
                while (end < len && Character.isDigit(_text.charAt(end)))
                {
                    end++;
                }
            }
        }
        // For "2.5E-3" all six characters form one float; for "3e+" only "3" is taken, as an
        // integer, and "e" is scanned next as a word.
        return symbol(fFloat ? ELSymbol.FLOATING_POINT_LITERAL : ELSymbol.INTEGER_LITERAL, end - _pos);
    }

    /**
     * A quoted string with backslash escapes; one that runs to the end of the input unclosed is
     * an error symbol.
     */
    private Symbol scanString(char quote)
    {
        int len = _text.length();
        int end = _pos + 1;
        while (end < len)
        {
            char ch = _text.charAt(end);
            // A backslash skips the character after it, so an escaped quote does not close the
            // string; a backslash at the very end is counted on its own.
            if (ch == '\\' && end + 1 < len)
            {
                end += 2;
                continue;
            }
            end++;
            if (ch == quote)
            {
                // The lexeme includes both quotes.
                return symbol(ELSymbol.STRING_LITERAL, end - _pos);
            }
        }
        // The unclosed case covers the rest of the input as one error token and leaves _pos at the
        // end.
        return symbol(ELSymbol.error, len - _pos);
    }

    private static int wordType(String word)
    {
        // Matching is case-sensitive, and each word operator returns the same symbol as its
        // punctuation form, so the parser treats "lt" and "<" alike.
        if ("and".equals(word)) return ELSymbol.AND;
        if ("or".equals(word)) return ELSymbol.OR;
        if ("not".equals(word)) return ELSymbol.NOT;
        if ("eq".equals(word)) return ELSymbol.EQ;
        if ("ne".equals(word)) return ELSymbol.NOTEQ;
        if ("lt".equals(word)) return ELSymbol.LT;
        if ("gt".equals(word)) return ELSymbol.GT;
        if ("le".equals(word)) return ELSymbol.LE;
        if ("ge".equals(word)) return ELSymbol.GE;
        if ("div".equals(word)) return ELSymbol.DIV;
        if ("mod".equals(word)) return ELSymbol.MOD;
        if ("empty".equals(word)) return ELSymbol.EMPTY;
        if ("true".equals(word) || "false".equals(word)) return ELSymbol.BOOLEAN_LITERAL;
        if ("null".equals(word)) return ELSymbol.NULL_LITERAL;
        // the reserved word and the implicit objects, which ELChecker types
        if ("instanceof".equals(word)
            || "pageContext".equals(word) || "pageScope".equals(word)
            || "requestScope".equals(word) || "sessionScope".equals(word)
            || "applicationScope".equals(word) || "param".equals(word)
            || "paramValues".equals(word) || "header".equals(word)
            || "headerValues".equals(word) || "cookie".equals(word)
            || "initParam".equals(word))
            return ELSymbol.KEYWORD;
        return ELSymbol.IDENTIFIER;
    }

    /**
     * Adds the next size characters to the token stream as one token and wraps it in a symbol
     * whose value is its text.
     */
    private Symbol symbol(int type, int size)
    {
        // _pos advances by exactly size and the builder gets a token of that same size; the
        // symbol's first and last token are this one token.
        String lexeme = _text.substring(_pos, _pos + size);
        _pos += size;
        _lastToken = _builder.addNextToken(type, size);
        return new Symbol(type, lexeme, _lastToken, _lastToken);
    }

    private String readAll() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int n;
        // Reads in 1024-character chunks until read returns a non-positive count at end of input.
        while ((n = _reader.read(buf, 0, buf.length)) > 0)
        {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
