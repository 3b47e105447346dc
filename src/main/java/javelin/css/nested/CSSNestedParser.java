package javelin.css.nested;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.compiler.css.CSSStructure;
import com.bea.compiler.css.ast.ICSSDeclaration;
import com.bea.languages.IAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javelin.css.CSSAnalyzer;
import javelin.css.CSSAstNode;

/**
 * Base of the style sheet parsers: scans the text into the token stream, walks the tokens, keeps
 * the scope of open nodes, parses declarations and reports diagnostics on the ast. Subclasses
 * parse the constructs a declaration stands in.
 */
public abstract class CSSNestedParser
{
    // Token types
    protected static final int S = 1;
    protected static final int DELIM = 2;
    protected static final int COMMENT = 3;
    protected static final int LBRACE = 4;
    protected static final int RBRACE = 5;
    protected static final int EQUALS = 6;
    protected static final int INCLUDES = 7;
    protected static final int PLUS = 8;
    protected static final int GREATER = 9;
    protected static final int STRING = 10;
    protected static final int IDENT = 11;
    protected static final int NUMBER = 12;
    protected static final int IMPORT_SYM = 13;
    protected static final int PAGE_SYM = 14;
    protected static final int MEDIA_SYM = 15;
    protected static final int CHARSET_SYM = 16;
    protected static final int ATKEYWORD = 17;
    protected static final int COMMA = 18;
    protected static final int HASH = 19;
    protected static final int SEMICOLON = 20;
    protected static final int COLON = 21;
    protected static final int LBRACKET = 22;
    protected static final int RBRACKET = 23;
    protected static final int DASHMATCH = 24;
    protected static final int FUNCTION = 25;
    protected static final int RPAREN = 26;
    protected static final int CDO = 27;
    protected static final int CDC = 28;
    protected static final int URI = 29;
    protected static final int PERCENTAGE = 30;
    protected static final int DIMENSION = 31;
    protected static final int DOT = 40;
    protected static final int STAR = 41;

    protected final IAst _ast;
    protected final CSSAnalyzer _analyzer;
    protected final ITokenStream _tokenStream;

    /**
     * Walks the scanned tokens.
     */
    protected ListIterator _li;

    private List _tokens;
    /**
     * Stack of open nodes, innermost last; startScope and endScope must pair up.
     */
    private final List _scopes = new ArrayList();

    // Set by scanToken: the type of the token scanned and, if it is unterminated, the message id
    private int _type;
    private String _msgId;

    protected CSSNestedParser(IAst ast, CSSAnalyzer analyzer)
    {
        _ast = ast;
        _analyzer = analyzer;
        _tokenStream = ast.getTokenStream();
    }

    public abstract IAst parse();

    protected abstract void processToken(IToken token);

    /**
     * Scans the whole text of the token stream into tokens added through the builder, each one
     * starting where the previous one ended, and readies the walk over them.
     */
    public void scan(IAnalyzer.ITokenStreamBuilder builder)
    {
        String text = _tokenStream.getTextBuffer().getText();
        _tokens = new ArrayList();
        int pos = 0;
        // scanToken always returns a position past pos. So every token is at least one character,
        // the tokens cover the text without gaps, and the loop ends.
        while (pos < text.length()) {
            // Cleared before each token so that a warning is reported only on the token that set
            // it.
            _msgId = null;
            int end = scanToken(text, pos);
            IToken token = builder.addNextToken(_type, end - pos);
            _tokens.add(token);
            if (_msgId != null) {
                // An unterminated comment or string is only a warning, and scanning goes on after
                // it.
                addDiagnostic(_msgId, token, token, null, Diagnostic.Severity.WARNING);
            }
            pos = end;
        }
        _li = _tokens.listIterator();
    }

    /**
     * Adds the node below the innermost open node and starts it at the token.
     */
    protected CSSAstNode createNode(CSSAstNode node, IToken token)
    {
        // The node joins the innermost open node but is not pushed; call startScope for nodes to
        // nest below it. With no open node, it is left unattached.
        node.setFirstToken(token);
        if (topNode() != null) {
            topNode().addChild(node);
        }
        return node;
    }

    protected void startScope(CSSAstNode node)
    {
        _scopes.add(node);
    }

    protected void endScope()
    {
        // Must follow a matching startScope. On an empty stack, removing index -1 throws
        // IndexOutOfBoundsException.
        _scopes.remove(_scopes.size() - 1);
    }

    /**
     * The innermost open node, or null.
     */
    protected CSSAstNode topNode()
    {
        return _scopes.isEmpty() ? null : (CSSAstNode)_scopes.get(_scopes.size() - 1);
    }

    /**
     * Ends the node at the token, or at the last token when input ended (null).
     */
    protected void endNode(CSSAstNode node, IToken token)
    {
        // The token must be one of the scanned tokens. For null, at least one token must exist.
        int last = token == null ? _tokens.size() - 1 : _tokens.indexOf(token);
        setLastToken(node, last);
    }

    /**
     * Ends the node at the last token before the given one (or before the end of input, for null)
     * that is not whitespace or a comment.
     */
    protected void endNodeBefore(CSSAstNode node, IToken token)
    {
        int first = _tokens.indexOf(node.getFirstToken());
        int last = (token == null ? _tokens.size() : _tokens.indexOf(token)) - 1;
        while (last > first && (isType((IToken)_tokens.get(last), S) || isType((IToken)_tokens.get(last), COMMENT))) {
            last--;
        }
        // If the given token is the node's first, last starts below first, and the max keeps the
        // node one token long.
        setLastToken(node, Math.max(last, first));
    }

    private void setLastToken(CSSAstNode node, int last)
    {
        node.setLastToken((IToken)_tokens.get(last));
        // subList is a view backed by _tokens. Only scan adds to that list, so the view stays
        // valid once nodes are made.
        node.setTokens(_tokens.subList(_tokens.indexOf(node.getFirstToken()), last + 1));
    }

    /**
     * The next token, or null at the end of input.
     */
    protected IToken getNextToken()
    {
        return _li.hasNext() ? (IToken)_li.next() : null;
    }

    /**
     * Reads past whitespace and comments; returns the first other token, already read, or null at
     * the end of input.
     */
    protected IToken consumeWhitespace()
    {
        IToken token;
        // The returned token has been consumed; a caller that wants it read again steps back with
        // _li.previous().
        while ((token = getNextToken()) != null && (token.getType() == S || token.getType() == COMMENT)) {
        }
        return token;
    }

    protected boolean isType(IToken token, int type)
    {
        return token != null && token.getType() == type;
    }

    protected void addDiagnostic(String msgId, IToken start, IToken end, Object[] args, Diagnostic.Severity severity)
    {
        _ast.getDiagnosticList(false).add(start.getStartingOffset(), end.getEndingOffset(), msgId, args, severity);
    }

    /**
     * Parses a declaration that starts at the property name; the semicolon or closing brace that
     * ends it is left for the caller. A missing colon or value, or a brace inside the value, makes
     * it invalid.
     */
    protected boolean processDeclaration(IToken token)
    {
        // Parse a declaration, which is
        // : property COLON (WS)* expr [ prio ]?
        // ;
        CSSAstNode node = createNode(new Declaration(), token);
        IToken property = token;
        boolean rval = true;
        token = consumeWhitespace();
        // "color red;" warns on "color" and steps back, so "red" still counts as the value.
        // "color;" steps back to the semicolon and also gets a missing-value warning.
        if (!isType(token, COLON)) {
            addDiagnostic("css.declaration.missing-colon", property, property, null, Diagnostic.Severity.WARNING);
            rval = false;
            if (token != null) {
                _li.previous();
            }
        }

        boolean seenValue = false;
        // Anything but whitespace, comments or a left brace counts as value; the colon has already
        // been consumed.
        while ((token = getNextToken()) != null) {
            switch (token.getType()) {
            case SEMICOLON:
            case RBRACE:
                endNodeBefore(node, token);
                _li.previous();
                // checkValue runs first so the missing-value warning is still reported when the
                // colon was missing; rval && checkValue would skip it.
                return checkValue(property, seenValue) && rval;

            case S:
            case COMMENT:
                break;

            // A left brace neither ends the declaration nor counts as value; reading goes on to
            // the next semicolon or right brace.
            case LBRACE:
                addDiagnostic("css.declaration.illegal.token", token, token, new Object[] { token.getLexeme() },
                        Diagnostic.Severity.WARNING);
                rval = false;
                break;

            default:
                seenValue = true;
            }
        }
        // Input ended inside the value, so the node ends at its last token that is not whitespace
        // or a comment.
        endNodeBefore(node, null);
        return checkValue(property, seenValue) && rval;
    }

    private boolean checkValue(IToken property, boolean seenValue)
    {
        if (!seenValue) {
            addDiagnostic("css.declaration.missing-value", property, property, null, Diagnostic.Severity.WARNING);
        }
        return seenValue;
    }

    /**
     * Scans the token at pos; sets _type and returns where the token ends.
     */
    private int scanToken(String text, int pos)
    {
        char ch = text.charAt(pos);
        if (isWhitespace(ch)) {
            _type = S;
            return skipWhitespace(text, pos);
        }
        if (text.startsWith("/*", pos)) {
            _type = COMMENT;
            int end = text.indexOf("*/", pos + 2);
            if (end < 0) {
                _msgId = "css.comment.unterminated";
                return text.length();
            }
            return end + 2;
        }
        if (ch == '"' || ch == '\'') {
            _type = STRING;
            return scanString(text, pos);
        }
        if (text.startsWith("<!--", pos)) {
            _type = CDO;
            return pos + 4;
        }
        if (text.startsWith("-->", pos)) {
            _type = CDC;
            return pos + 3;
        }
        if (ch == '@' || ch == '#') {
            int end = scanName(text, pos + 1);
            // A lone "@" or "#" with no name character after it is a one-character DELIM.
            if (end == pos + 1) {
                _type = DELIM;
                return end;
            }
            if (ch == '#') {
                _type = HASH;
            }
            else {
                // Compared in lower case, so "@IMPORT" is IMPORT_SYM too; other at-names are
                // ATKEYWORD.
                String keyword = text.substring(pos + 1, end).toLowerCase();
                _type = keyword.equals("import") ? IMPORT_SYM : keyword.equals("page") ? PAGE_SYM
                        : keyword.equals("media") ? MEDIA_SYM : keyword.equals("charset") ? CHARSET_SYM : ATKEYWORD;
            }
            return end;
        }
        // Checked before names and DOT, so ".5" is a number. A leading minus is not part of it:
        // "-5" scans as DELIM, then NUMBER.
        if (isDigit(text, pos) || (ch == '.' && isDigit(text, pos + 1))) {
            return scanNumber(text, pos);
        }
        if (isNameStart(text, pos) || (ch == '-' && isNameStart(text, pos + 1))) {
            int end = scanName(text, pos);
            if (end < text.length() && text.charAt(end) == '(') {
                if (text.substring(pos, end).equalsIgnoreCase("url")) {
                    int uriEnd = scanUri(text, end + 1);
                    if (uriEnd > 0) {
                        _type = URI;
                        return uriEnd;
                    }
                    // A rejected url( may have left scanString's unterminated message. Only "url("
                    // is taken here, and any string after it is scanned again as its own token.
                    _msgId = null;
                }
                _type = FUNCTION;
                return end + 1;
            }
            _type = IDENT;
            return end;
        }
        if (text.startsWith("~=", pos) || text.startsWith("|=", pos)) {
            _type = ch == '~' ? INCLUDES : DASHMATCH;
            return pos + 2;
        }
        switch (ch) {
        case '{': _type = LBRACE; break;
        case '}': _type = RBRACE; break;
        case '=': _type = EQUALS; break;
        case '+': _type = PLUS; break;
        case '>': _type = GREATER; break;
        case ',': _type = COMMA; break;
        case ';': _type = SEMICOLON; break;
        case ':': _type = COLON; break;
        case '[': _type = LBRACKET; break;
        case ']': _type = RBRACKET; break;
        case ')': _type = RPAREN; break;
        case '.': _type = DOT; break;
        case '*': _type = STAR; break;
        // Any other character is a one-character DELIM, as "!" in "!important".
        default: _type = DELIM;
        }
        return pos + 1;
    }

    /**
     * A quoted string; a line break or the end of the text before the closing quote leaves it
     * unterminated.
     */
    private int scanString(String text, int pos)
    {
        char quote = text.charAt(pos);
        int i = pos + 1;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == quote) {
                return i + 1;
            }
            if (ch == '\n' || ch == '\r' || ch == '\f') {
                break;
            }
            // A backslash skips the next character, so an escaped quote does not close the string.
            i += ch == '\\' ? 2 : 1;
        }
        _msgId = "css.string.unterminated";
        // A backslash as the last character steps i past the end: for the whole text "ab\ of
        // length 4, i reaches 5.
        return Math.min(i, text.length());
    }

    /**
     * The rest of a url( token from pos: a string or unquoted text, then ')'; returns the end
     * after ')', or -1 when it is no url.
     */
    private int scanUri(String text, int pos)
    {
        int i = skipWhitespace(text, pos);
        if (i < text.length() && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
            i = scanString(text, i);
        }
        else {
            // Unquoted text stops at whitespace, a quote or a parenthesis, so "url(a b)" fails
            // because "b" is not ")".
            while (i < text.length() && ")\"'(".indexOf(text.charAt(i)) < 0 && !isWhitespace(text.charAt(i))) {
                i++;
            }
        }
        i = skipWhitespace(text, i);
        return i < text.length() && text.charAt(i) == ')' ? i + 1 : -1;
    }

    /**
     * A number, with a '%' or a unit name after it.
     */
    private int scanNumber(String text, int pos)
    {
        int i = pos;
        while (isDigit(text, i)) {
            i++;
        }
        // A fraction needs a digit after the dot: "5." is NUMBER 5, then DOT.
        if (i < text.length() && text.charAt(i) == '.' && isDigit(text, i + 1)) {
            i++;
            while (isDigit(text, i)) {
                i++;
            }
        }
        if (i < text.length() && text.charAt(i) == '%') {
            _type = PERCENTAGE;
            return i + 1;
        }
        // "5%" is PERCENTAGE and "10px" is DIMENSION; a unit may start with a minus followed by a
        // name start.
        if (isNameStart(text, i) || (i < text.length() && text.charAt(i) == '-' && isNameStart(text, i + 1))) {
            _type = DIMENSION;
            return scanName(text, i);
        }
        _type = NUMBER;
        return i;
    }

    /**
     * The end of the name characters (and escapes) from pos.
     */
    private int scanName(String text, int pos)
    {
        int i = pos;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length()) {
                i += 2;
            }
            else if (isNameStart(text, i) || isDigit(text, i) || ch == '-') {
                i++;
            }
            else {
                break;
            }
        }
        return i;
    }

    private int skipWhitespace(String text, int pos)
    {
        while (pos < text.length() && isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private static boolean isWhitespace(char ch)
    {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f';
    }

    private static boolean isDigit(String text, int pos)
    {
        return pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9';
    }

    private static boolean isNameStart(String text, int pos)
    {
        if (pos >= text.length()) {
            return false;
        }
        char ch = text.charAt(pos);
        // Any character above 127 counts as a name start; a backslash counts only when a character
        // follows it.
        return ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch > 127
                || (ch == '\\' && pos + 1 < text.length());
    }

    /**
     * A declaration ("color: red") of a ruleset or page block.
     */
    protected static class Declaration extends CSSAstNode implements ICSSDeclaration
    {
        public Declaration()
        {
            super(CSSStructure.Declaration);
        }
    }
}
