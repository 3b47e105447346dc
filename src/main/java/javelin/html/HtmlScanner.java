package javelin.html;

import com.bea.languages.IAnalyzer;

import java.io.IOException;
import java.io.Reader;

import javelin.jsp.parserruntime.Scanner;
import javelin.jsp.parserruntime.Symbol;

/**
 * HTML lexer. Each call to next_token adds one token to the builder; the tokens cover the input
 * without gaps. The input is read on the first call and again whenever it runs out, so a reader
 * that is given new text (as ClientHtmlParser does) is scanned on from the state reached. A
 * token never reaches past the end of the text read; a tag, attribute value, comment or script
 * cut off there goes on in the next text, in the same scanner or in one given getState().
 */
public class HtmlScanner implements Scanner
{
    // Token types.
    static final int TEXT = 1;
    static final int WHITESPACE = 2;            // inside a tag
    static final int LT = 3;                    // '<' that starts no tag
    static final int OPEN_QUOTE = 4;            // quote that opens an attribute value
    static final int CLOSE_QUOTE = 5;           // quote that closes it
    static final int EQUALS = 6;
    static final int DECLARATION = 7;           // <!DOCTYPE ...>
    static final int PROCESSING_INSTRUCTION = 8; // <?...>
    static final int TAG_START = 10;            // '<' and the tag name
    static final int TAG_END = 11;              // '>'
    static final int TAG_EMPTY_END = 12;        // "/>"
    static final int TAG_ERROR = 13;            // stray character inside a tag
    static final int END_TAG = 14;              // "</name>"
    static final int END_TAG_OPEN = 15;         // "</name" or "</" with no '>' after the name
    static final int ATTRIBUTE_NAME = 20;
    static final int VALUE = 22;                // attribute value, without its quotes
    static final int COMMENT_START = 41;
    static final int COMMENT_END = 42;
    static final int COMMENT_TEXT = 43;
    static final int RAW_TEXT = 44;             // content of script and style

    // Modes.
    private static final int MODE_TEXT = 0;
    private static final int MODE_TAG = 1;      // after the tag name or a value
    private static final int MODE_ATTR = 2;     // after an attribute name
    private static final int MODE_VALUE = 3;    // after '='
    private static final int MODE_QUOTED = 4;
    private static final int MODE_UNQUOTED = 5;
    private static final int MODE_COMMENT = 6;
    private static final int MODE_RAW = 7;

    /**
     * Where the scanner stands between two pieces of text: the mode, the quote of an open
     * value, and the name of the tag being scanned (or of the script or style element whose
     * content is being scanned).
     */
    public static class State
    {
        private final int _mode;
        private final char _quote;
        private final String _tagName;

        State(int mode, char quote, String tagName)
        {
            _mode = mode;
            _quote = quote;
            _tagName = tagName;
        }
    }

    public HtmlScanner(Reader reader, IAnalyzer.ITokenStreamBuilder builder)
    {
        _reader = reader;
        _builder = builder;
    }

    public State getState()
    {
        return new State(_mode, _quote, _tagName);
    }

    /** A null state is the start of a document. */
    public void setState(State state)
    {
        if (state == null)
            state = new State(MODE_TEXT, '\0', null);
        _mode = state._mode;
        _quote = state._quote;
        _tagName = state._tagName;
    }

    /**
     * Adds the next token to the builder and returns its type; 0 when the input is used up.
     */
    public Symbol next_token() throws IOException
    {
        // A refill happens only once the buffer is used up, so no token spans two fills.
        if (_pos == _len && !fill())
            return new Symbol(0);
        switch (_mode)
        {
            case MODE_COMMENT:
                return scanComment();
            case MODE_RAW:
                return scanRaw();
            case MODE_QUOTED:
                return scanQuoted();
            case MODE_TEXT:
                return scanText();
            default:
                return scanTag();
        }
    }

    /** Reads all the text the reader has now. */
    private boolean fill() throws IOException
    {
        // The old text is dropped; its tokens are already in the builder.
        _pos = 0;
        _len = 0;
        int n;
        while (true)
        {
            // A full buffer doubles (1024, 2048, 4096, ...) so all the available text fits.
            if (_len == _buf.length)
            {
                char[] buf = new char[_buf.length * 2];
                System.arraycopy(_buf, 0, buf, 0, _len);
                _buf = buf;
            }
            n = _reader.read(_buf, _len, _buf.length - _len);
            // Reading stops at the first read that returns 0 or -1.
            if (n <= 0)
                break;
            _len += n;
        }
        return _len > 0;
    }

    private Symbol token(int type, int end)
    {
        // A token's size is end - _pos, so consecutive tokens follow each other without gaps.
        _builder.addNextToken(type, end - _pos);
        _pos = end;
        return new Symbol(type);
    }

    private Symbol scanText()
    {
        int i = _pos;
        if (_buf[i] != '<')
        {
            while (i < _len && _buf[i] != '<')
                i++;
            return token(TEXT, i);
        }
        if (startsWith(i, "<!--"))
        {
            _mode = MODE_COMMENT;
            return token(COMMENT_START, i + 4);
        }
        // '\0' when '<' is the last character read.
        char next = i + 1 < _len ? _buf[i + 1] : '\0';
        if (next == '!' || next == '?')
        {
            int end = indexOf('>', i + 2);
            // A declaration or processing instruction with no '>' runs to the end of the text
            // read.
            return token(next == '!' ? DECLARATION : PROCESSING_INSTRUCTION, end == -1 ? _len : end + 1);
        }
        if (next == '/')
        {
            int nameEnd = scanName(i + 2);
            // "</" with no letter after it is a two-character END_TAG_OPEN, and what follows is
            // scanned as text.
            if (nameEnd == i + 2)
                return token(END_TAG_OPEN, nameEnd);
            int j = skipWhitespace(nameEnd);
            // Whitespace may come before '>': "</p >" is one END_TAG. Without the '>' the token
            // stops after the name.
            if (j < _len && _buf[j] == '>')
                return token(END_TAG, j + 1);
            return token(END_TAG_OPEN, nameEnd);
        }
        int nameEnd = scanName(i + 1);
        // A '<' not followed by a letter, as in "a < b", is a lone LT.
        if (nameEnd == i + 1)
            return token(LT, i + 1);
        // The name is kept for the script and style test at '>' and for getState().
        _tagName = new String(_buf, i + 1, nameEnd - i - 1);
        _mode = MODE_TAG;
        return token(TAG_START, nameEnd);
    }

    /** Inside a start tag, in any mode but MODE_QUOTED. */
    private Symbol scanTag()
    {
        int i = _pos;
        char ch = _buf[i];
        if (Character.isWhitespace(ch))
        {
            // Whitespace ends an unquoted value.
            if (_mode == MODE_UNQUOTED)
                _mode = MODE_TAG;
            return token(WHITESPACE, skipWhitespace(i));
        }
        if (ch == '>')
        {
            // The content of script and style is not markup.
            _mode = "script".equalsIgnoreCase(_tagName) || "style".equalsIgnoreCase(_tagName) ? MODE_RAW : MODE_TEXT;
            return token(TAG_END, i + 1);
        }
        // Checking ch before startsWith skips the string test for most characters.
        if (ch == '/' && startsWith(i, "/>"))
        {
            _mode = MODE_TEXT;
            return token(TAG_EMPTY_END, i + 2);
        }
        // An unquoted value runs to whitespace or '>', so in x=a/> the value is "a/", followed by
        // TAG_END rather than TAG_EMPTY_END.
        if (_mode == MODE_VALUE || _mode == MODE_UNQUOTED)
        {
            // A quote opens a value only right after '='. Inside an unquoted value it is ordinary
            // text.
            if (_mode == MODE_VALUE && (ch == '"' || ch == '\''))
            {
                _quote = ch;
                _mode = MODE_QUOTED;
                return token(OPEN_QUOTE, i + 1);
            }
            while (i < _len && _buf[i] != '>' && !Character.isWhitespace(_buf[i]))
                i++;
            _mode = MODE_UNQUOTED;
            return token(VALUE, i);
        }
        // '=' is valid only after an attribute name. Elsewhere it falls through to a one-character
        // TAG_ERROR.
        if (ch == '=' && _mode == MODE_ATTR)
        {
            _mode = MODE_VALUE;
            return token(EQUALS, i + 1);
        }
        if (ch == '=' || ch == '/' || ch == '"' || ch == '\'')
            return token(TAG_ERROR, i + 1);
        while (i < _len && "=>/\"'".indexOf(_buf[i]) == -1 && !Character.isWhitespace(_buf[i]))
            i++;
        _mode = MODE_ATTR;
        return token(ATTRIBUTE_NAME, i);
    }

    /** Inside the quotes of a value: the text up to the closing quote, or the quote. */
    private Symbol scanQuoted()
    {
        // Only the quote that opened the value closes it, so 'a"b' is one value.
        if (_buf[_pos] == _quote)
        {
            _mode = MODE_TAG;
            return token(CLOSE_QUOTE, _pos + 1);
        }
        int end = indexOf(_quote, _pos);
        // With no closing quote in the text read, the value runs to the end and the mode stays
        // MODE_QUOTED.
        return token(VALUE, end == -1 ? _len : end);
    }

    private Symbol scanComment()
    {
        if (startsWith(_pos, "-->"))
        {
            _mode = MODE_TEXT;
            return token(COMMENT_END, _pos + 3);
        }
        // The search starts one past _pos because _pos is known not to begin "-->", so each token
        // advances.
        int end = _pos + 1;
        while (end < _len && !startsWith(end, "-->"))
            end++;
        return token(COMMENT_TEXT, end);
    }

    /** Script or style content runs up to its end tag. */
    private Symbol scanRaw()
    {
        int end = _pos;
        while (end < _len && !isRawEnd(end))
            end++;
        // Once the end tag is found, the mode goes back to text. If the end tag is right here, it
        // is scanned at once instead of adding an empty RAW_TEXT token.
        if (end < _len)
        {
            _mode = MODE_TEXT;
            if (end == _pos)
                return scanText();
        }
        return token(RAW_TEXT, end);
    }

    private boolean isRawEnd(int i)
    {
        // For "</script>" the name spans i+2 to i+8, and nameEnd points at '>'.
        int nameEnd = i + 2 + _tagName.length();
        return startsWith(i, "</") && nameEnd <= _len
            && _tagName.equalsIgnoreCase(new String(_buf, i + 2, _tagName.length()))
            && (nameEnd == _len || _buf[nameEnd] == '>' || Character.isWhitespace(_buf[nameEnd]));
    }

    private int scanName(int i)
    {
        // A name must start with a letter; otherwise the returned index equals i, meaning no name.
        if (i >= _len || !Character.isLetter(_buf[i]))
            return i;
        while (i < _len && (Character.isLetterOrDigit(_buf[i]) || "_:.-".indexOf(_buf[i]) != -1))
            i++;
        return i;
    }

    private int skipWhitespace(int i)
    {
        while (i < _len && Character.isWhitespace(_buf[i]))
            i++;
        return i;
    }

    private int indexOf(char ch, int from)
    {
        for (int i = from; i < _len; i++)
            if (_buf[i] == ch)
                return i;
        return -1;
    }

    private boolean startsWith(int i, String str)
    {
        // A match cut short by the end of the text is no match.
        if (i + str.length() > _len)
            return false;
        for (int k = 0; k < str.length(); k++)
            if (_buf[i + k] != str.charAt(k))
                return false;
        return true;
    }

    private final Reader _reader;
    private final IAnalyzer.ITokenStreamBuilder _builder;
    private char[] _buf = new char[1024];
    private int _len;
    private int _pos;

    private int _mode = MODE_TEXT;
    private char _quote;
    private String _tagName;
}
