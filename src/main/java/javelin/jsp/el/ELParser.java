/*
 * Builds an ELNode tree by recursive descent, with one method per precedence level from the
 * ternary down to primaries, each pulling symbols through advance and peek. advance keeps the
 * shared state: the current symbol, the lookahead queue, the last consumed token and the
 * normalized text. mark uses that state to give each node its token span, and parse uses it to cut
 * out each expression's source text. setScanner and setDiagnosticList must both be called before
 * parse, and the first error is recorded and thrown, so no partial tree is returned.
 */
package javelin.jsp.el;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IToken;

import java.util.ArrayList;
import java.util.List;

import javelin.jsp.parserruntime.Scanner;
import javelin.jsp.parserruntime.Symbol;

/**
 * Recursive-descent parser for the JSP 2.0 EL grammar over the symbols of an ELScanner.
 * A text holding exactly one "${...}" parses to that expression's node; any other mix of
 * template text and expressions parses to an AttributeExpression of StringExpressions and
 * AttributeExpressionWrappers. A syntax error is added to the diagnostic list and thrown.
 */
public class ELParser
{
    private Scanner _scanner;
    private DiagnosticList _diags;

    // the current symbol, and symbols read ahead of it
    private Symbol _sym;
    /**
     * Symbols already pulled from the scanner by peek but not yet current; advance drains them in
     * order before reading new ones, so peeking never skips or reorders input.
     */
    private List _lookahead = new ArrayList();
    // token of the last symbol consumed
    private IToken _lastToken;
    // the text of the symbols read so far, whitespace runs shown as one space
    private StringBuilder _text = new StringBuilder();

    /**
     * Must be set before parse; every symbol, including those peeked ahead, comes from this
     * scanner.
     */
    public void setScanner(Scanner scanner)
    {
        _scanner = scanner;
    }

    /**
     * Must be set before parse, since error adds to this list before it throws.
     */
    public void setDiagnosticList(DiagnosticList diags)
    {
        _diags = diags;
    }

    /**
     * Parses the whole input; the returned symbol's value is the root ELNode.Expression.
     */
    public Symbol parse() throws Exception
    {
        // Primes the current symbol; its first token starts the whole result, and it is null for
        // an empty input because the EOF symbol then carries no token.
        advance();
        IToken first = _sym.first;
        // parts and texts run in parallel: texts holds the "${...}" source for an expression part
        // and null for a template-text part.
        List parts = new ArrayList();
        List texts = new ArrayList();
        while (_sym.sym != ELSymbol.EOF)
        {
            if (_sym.sym == ELSymbol.DOLLAR)
            {
                // advance has just appended the "$" to _text, so it is the last character and
                // start points at it.
                int start = _text.length() - 1;
                advance();
                expect(ELSymbol.LCURLY);
                if (_sym.sym == ELSymbol.RCURLY)
                {
                    // An empty "${}" gets its own message; error throws, so parsing stops here.
                    error("jsp.el.no-expression", _sym);
                }
                ELNode.Expression expr = parseExpression();
                if (_sym.sym != ELSymbol.RCURLY)
                {
                    error("jsp.el.syntax-error", _sym);
                }
                // The current symbol is the closing brace, already appended by advance, so the
                // substring runs from "$" through "}" with one space wherever advance found a gap
                // between symbols.
                texts.add(_text.substring(start));
                advance();
                parts.add(expr);
            }
            else
            {
                // With ELScanner outside an expression, this symbol is a template-text run whose
                // value is its raw text.
                ELNode.StringExpression se = new ELNode.StringExpression((String) _sym.value);
                IToken tk = _sym.first;
                advance();
                parts.add(mark(se, tk));
                texts.add(null);
            }
        }

        ELNode.Expression root;
        // Only a lone expression with no surrounding text is returned bare; a lone text run, or an
        // empty input with no parts, still becomes an AttributeExpression.
        if (parts.size() == 1 && texts.get(0) != null)
        {
            root = (ELNode.Expression) parts.get(0);
        }
        else
        {
            // the expressions of a composite are wrapped with their own "${...}" text
            for (int i = 0; i < parts.size(); i++)
            {
                if (texts.get(i) != null)
                {
                    ELNode.Expression expr = (ELNode.Expression) parts.get(i);
                    // For "a${x}", parts become a StringExpression for "a" and a wrapper of the
                    // Name x carrying "${x}"; the wrapper copies the inner node's tokens, so its
                    // span leaves out "${" and "}".
                    ELNode.Expression w = new ELNode.AttributeExpressionWrapper(expr, (String) texts.get(i));
                    w.setFirstToken(expr.getFirstToken());
                    w.setLastToken(expr.getLastToken());
                    parts.set(i, w);
                }
            }
            root = mark(new ELNode.AttributeExpression(parts), first);
        }
        // The root travels as the value of an EOF symbol spanning the whole input.
        return new Symbol(ELSymbol.EOF, root, first, _lastToken);
    }

    /**
     * Expression ::= Or ( '?' Expression ':' Expression )?
     */
    private ELNode.Expression parseExpression() throws Exception
    {
        // Each level calls the next tighter one first: or, and, equality, relational, additive,
        // multiplicative, unary, value, primary.
        ELNode.Expression cond = parseOr();
        if (_sym.sym != ELSymbol.QUESTION)
        {
            return cond;
        }
        advance();
        // Both branches are full Expressions, so "a ? b : c ? d : e" nests to the right as a ? b :
        // (c ? d : e).
        ELNode.Expression second = parseExpression();
        expect(ELSymbol.COLON);
        ELNode.Expression third = parseExpression();
        return mark(new ELNode.TernaryExpression(ELNode.Operator.TERNARY, cond, second, third), cond.getFirstToken());
    }

    private ELNode.Expression parseOr() throws Exception
    {
        ELNode.Expression left = parseAnd();
        // The loop folds to the left, so "a or b or c" becomes (a or b) or c; ELScanner gives "||"
        // and "or" the same OR symbol.
        while (_sym.sym == ELSymbol.OR)
        {
            advance();
            ELNode.Expression right = parseAnd();
            left = mark(new ELNode.LogicalExpression(ELNode.Operator.OR, left, right), left.getFirstToken());
        }
        return left;
    }

    private ELNode.Expression parseAnd() throws Exception
    {
        ELNode.Expression left = parseEquality();
        while (_sym.sym == ELSymbol.AND)
        {
            advance();
            ELNode.Expression right = parseEquality();
            left = mark(new ELNode.LogicalExpression(ELNode.Operator.AND, left, right), left.getFirstToken());
        }
        return left;
    }

    private ELNode.Expression parseEquality() throws Exception
    {
        ELNode.Expression left = parseRelational();
        while (_sym.sym == ELSymbol.EQ || _sym.sym == ELSymbol.NOTEQ)
        {
            // The operator is read before advance moves past it; "==" and "eq" share EQ, and "!="
            // and "ne" share NOTEQ.
            int op = _sym.sym == ELSymbol.EQ ? ELNode.Operator.EQEQ : ELNode.Operator.NOTEQ;
            advance();
            ELNode.Expression right = parseRelational();
            left = mark(new ELNode.RelationalExpression(op, left, right), left.getFirstToken());
        }
        return left;
    }

    private ELNode.Expression parseRelational() throws Exception
    {
        ELNode.Expression left = parseAdditive();
        while (true)
        {
            int op;
            switch (_sym.sym)
            {
            case ELSymbol.LT: op = ELNode.Operator.LT; break;
            case ELSymbol.GT: op = ELNode.Operator.GT; break;
            case ELSymbol.LE: op = ELNode.Operator.LE; break;
            case ELSymbol.GE: op = ELNode.Operator.GE; break;
            default: return left;
            }
            advance();
            ELNode.Expression right = parseAdditive();
            left = mark(new ELNode.RelationalExpression(op, left, right), left.getFirstToken());
        }
    }

    private ELNode.Expression parseAdditive() throws Exception
    {
        ELNode.Expression left = parseMultiplicative();
        while (_sym.sym == ELSymbol.PLUS || _sym.sym == ELSymbol.MINUS)
        {
            int op = _sym.sym == ELSymbol.PLUS ? ELNode.Operator.PLUS : ELNode.Operator.MINUS;
            advance();
            ELNode.Expression right = parseMultiplicative();
            // For "1 - 2 + 3" the loop builds (1 - 2) + 3, and each new node starts at the
            // leftmost operand's first token.
            left = mark(new ELNode.BinaryExpression(op, left, right), left.getFirstToken());
        }
        return left;
    }

    private ELNode.Expression parseMultiplicative() throws Exception
    {
        ELNode.Expression left = parseUnary();
        while (true)
        {
            int op;
            switch (_sym.sym)
            {
            case ELSymbol.MULT: op = ELNode.Operator.MULT; break;
            case ELSymbol.DIV: op = ELNode.Operator.DIV; break;
            case ELSymbol.MOD: op = ELNode.Operator.MOD; break;
            default: return left;
            }
            advance();
            ELNode.Expression right = parseUnary();
            left = mark(new ELNode.BinaryExpression(op, left, right), left.getFirstToken());
        }
    }

    /**
     * Unary ::= ( '-' | '!' | 'not' | 'empty' ) Unary | Value
     */
    private ELNode.Expression parseUnary() throws Exception
    {
        int op;
        switch (_sym.sym)
        {
        case ELSymbol.MINUS: op = ELNode.Operator.MINUS; break;
        case ELSymbol.NOT: op = ELNode.Operator.NOT; break;
        case ELSymbol.EMPTY: op = ELNode.Operator.EMPTY; break;
        default: return parseValue();
        }
        // The operator's token is kept before advance, because the node spans from the operator
        // through its operand.
        IToken first = _sym.first;
        advance();
        // Recursing on parseUnary lets prefixes stack, so "not empty x" nests one UnaryExpression
        // inside another.
        return mark(new ELNode.UnaryExpression(op, parseUnary()), first);
    }

    /**
     * Value ::= Primary ( '.' Identifier | '[' Expression ']' )*
     */
    private ELNode.Expression parseValue() throws Exception
    {
        ELNode.Expression node = parsePrimary();
        while (true)
        {
            if (_sym.sym == ELSymbol.DOT)
            {
                advance();
                // Only IDENTIFIER and KEYWORD names may follow a dot; words that the scanner turns
                // into operators or literals, such as "empty" or "true", fail here.
                if (_sym.sym != ELSymbol.IDENTIFIER && _sym.sym != ELSymbol.KEYWORD)
                {
                    error("jsp.el.missing-identifier", _sym);
                }
                // the property name is its own text, not a variable
                ELNode.Expression name = new ELNode.Name(ELNode.Name.DOTSUFFIX, (String) _sym.value);
                IToken tk = _sym.first;
                advance();
                mark(name, tk);
                // For "a.b.c" the loop yields RefExpression(RefExpression(a, b), c), each node
                // spanning from a's first token.
                node = mark(new ELNode.RefExpression(node, name), node.getFirstToken());
            }
            else if (_sym.sym == ELSymbol.LBRAC)
            {
                advance();
                // The index is a full expression, and "a[0][1]" chains just as dots do.
                ELNode.Expression index = parseExpression();
                expect(ELSymbol.RBRAC);
                node = mark(new ELNode.ArrayExpression(node, index), node.getFirstToken());
            }
            else
            {
                return node;
            }
        }
    }

    /**
     * Primary ::= '(' Expression ')' | Literal | Function | Identifier
     */
    private ELNode.Expression parsePrimary() throws Exception
    {
        // The token and value are captured first because advance replaces _sym.
        IToken first = _sym.first;
        String lexeme = (String) _sym.value;
        int literalType;
        switch (_sym.sym)
        {
        case ELSymbol.LPAREN:
            advance();
            ELNode.Expression inner = parseExpression();
            if (_sym.sym != ELSymbol.RPAREN)
            {
                error("jsp.el.missing-right-paren", _sym);
            }
            advance();
            // Parentheses make no node of their own, so the returned span leaves out the brackets.
            return inner;
        case ELSymbol.INTEGER_LITERAL: literalType = ELNode.Literal.INTEGER; break;
        case ELSymbol.FLOATING_POINT_LITERAL: literalType = ELNode.Literal.FLOAT; break;
        case ELSymbol.STRING_LITERAL: literalType = ELNode.Literal.STRING; break;
        case ELSymbol.BOOLEAN_LITERAL: literalType = ELNode.Literal.BOOLEAN; break;
        case ELSymbol.NULL_LITERAL: literalType = ELNode.Literal.NULL; break;
        case ELSymbol.IDENTIFIER:
        case ELSymbol.KEYWORD:
            return parseName();
        case ELSymbol.EOF:
        case ELSymbol.RCURLY:
            // Reaching the end or the closing brace, as in "${a +}", is reported as a missing
            // identifier; error always throws, so these returns only satisfy the compiler.
            error("jsp.el.missing-identifier", _sym);
            return null;
        default:
            error("jsp.el.syntax-error", _sym);
            return null;
        }
        advance();
        return mark(new ELNode.Literal(literalType, lexeme), first);
    }

    /**
     * A name, or a function call "prefix:name(args)" or "name(args)".
     */
    private ELNode.Expression parseName() throws Exception
    {
        IToken first = _sym.first;
        String name = (String) _sym.value;
        String prefix = null;
        int nameType = _sym.sym == ELSymbol.KEYWORD ? ELNode.Name.KEYWORD : ELNode.Name.IDENTIFIER;
        // For "fn:length(x)" the current symbol is fn and peek sees ":", "length" and "(", so this
        // is a prefixed call; a name followed by anything but "(" is a plain name.
        if (peek(1).sym == ELSymbol.COLON
            && (peek(2).sym == ELSymbol.IDENTIFIER || peek(2).sym == ELSymbol.KEYWORD)
            && peek(3).sym == ELSymbol.LPAREN)
        {
            // Two advances step past the prefix and the colon, leaving the function's own name
            // current.
            advance();
            advance();
            prefix = name;
            name = (String) _sym.value;
        }
        else if (peek(1).sym != ELSymbol.LPAREN)
        {
            advance();
            return mark(new ELNode.Name(nameType, name), first);
        }
        // Both call forms arrive with the function name current; this steps past it and the "(".
        advance();
        advance();
        ELNode.Expression args = null;
        if (_sym.sym != ELSymbol.RPAREN)
        {
            // Arguments form a chain of right links: each FunctionArgument holds one expression in
            // left and points to the next, and args stays null for "f()".
            ELNode.Expression arg = args = new ELNode.FunctionArgument(parseExpression());
            mark(arg, arg.left.getFirstToken());
            while (_sym.sym == ELSymbol.COMMA)
            {
                advance();
                ELNode.Expression next = new ELNode.FunctionArgument(parseExpression());
                mark(next, next.left.getFirstToken());
                arg.right = next;
                arg = next;
            }
            if (_sym.sym != ELSymbol.RPAREN)
            {
                error("jsp.el.missing-right-paren", _sym);
            }
        }
        advance();
        ELNode.Function function = prefix == null
            ? new ELNode.Function(name, args, null)
            : new ELNode.Function(prefix, name, args, null);
        return mark(function, first);
    }

    /**
     * Sets a node's tokens: from the given one to the last one consumed.
     */
    private ELNode.Expression mark(ELNode.Expression node, IToken first)
    {
        // The span ends at _lastToken, so callers call mark only after consuming the node's last
        // symbol.
        node.setFirstToken(first);
        node.setLastToken(_lastToken);
        return node;
    }

    private void expect(int sym) throws Exception
    {
        if (_sym.sym != sym)
        {
            // Reaching the end of input while expecting a symbol is reported as a missing
            // identifier; anything else is a syntax error.
            error(_sym.sym == ELSymbol.EOF ? "jsp.el.missing-identifier" : "jsp.el.syntax-error", _sym);
        }
        advance();
    }

    /**
     * Reports a syntax error at the symbol's token and ends the parse.
     */
    private void error(String msgId, Symbol at) throws Exception
    {
        IToken tk = at.first;
        // EOF symbols carry no value, so the message argument falls back to an empty string; with
        // no token, as for an empty input, the diagnostic sits at offset 0.
        Object[] args = new Object[] { at.value == null ? "" : at.value };
        if (tk == null)
        {
            _diags.add(0, 0, msgId, args, Diagnostic.Severity.ERROR);
        }
        else
        {
            _diags.add(tk.getStartingOffset(), tk.getEndingOffset(), msgId, args, Diagnostic.Severity.ERROR);
        }
        throw new Exception(msgId + " at '" + args[0] + "'");
    }

    private void advance() throws Exception
    {
        // The outgoing symbol's token becomes _lastToken before the switch, which mark and the
        // spacing check rely on; an EOF symbol without a token leaves it unchanged.
        if (_sym != null && _sym.last != null)
        {
            _lastToken = _sym.last;
        }
        _sym = _lookahead.isEmpty() ? _scanner.next_token() : (Symbol) _lookahead.remove(0);
        if (_sym.sym != ELSymbol.EOF)
        {
            IToken tk = _sym.first;
            // A gap between this symbol's start and the previous symbol's end is written as one
            // space.
            if (_lastToken != null && tk.getStartingOffset() > _lastToken.getEndingOffset())
            {
                _text.append(' ');
            }
            _text.append((String) _sym.value);
        }
    }

    /**
     * The n-th symbol after the current one.
     */
    private Symbol peek(int n) throws Exception
    {
        // n counts from 1, so peek(3) scans until three symbols are queued, pulling from the
        // scanner only the ones still missing.
        while (_lookahead.size() < n)
        {
            _lookahead.add(_scanner.next_token());
        }
        return (Symbol) _lookahead.get(n - 1);
    }
}
