package javelin.jsp.el21;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IToken;
import com.bea.languages.IAnalyzer;
import com.sun.el.parser.AstCompositeExpression;
import com.sun.el.parser.AstDeferredExpression;
import com.sun.el.parser.AstDynamicExpression;
import com.sun.el.parser.ELParserConstants;
import com.sun.el.parser.ELParserTokenManager;
import com.sun.el.parser.Node;
import com.sun.el.parser.ParseException;
import com.sun.el.parser.SimpleCharStream;
import com.sun.el.parser.Token;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The ELParser implementation for GlassFish: the text (literal text with
 * ${...} and #{...} sections) is parsed by el-impl's own parser, and the
 * tokens el-impl reads become the tokens of the nested stream.
 */
class GlassFishELParser implements ELParser {

    public ELNode parse(String expr, IAnalyzer.ITokenStreamBuilder tokenStream, DiagnosticList diags) {
        LineColumn positions = new LineColumn(expr);
        com.sun.el.parser.ELParser parser = new com.sun.el.parser.ELParser(
                new ELParserTokenManager(new CharStream(expr)));
        // the parser's token chain starts at this token and grows as tokens are read
        Token first = parser.token;

        Node node = null;
        int errorOffset = -1;
        String found = null;
        try {
            node = parser.CompositeExpression();
        } catch (ParseException e) {
            // In JavaCC, currentToken is the last token consumed, and its next is the token that
            // failed.
            Token bad = e.currentToken.next;
            if (bad.kind == ELParserConstants.EOF) {
                // No token starts at the end of the text, so errorToken stays null and the error
                // falls on the last token.
                errorOffset = expr.length();
                found = ELParserConstants.tokenImage[ELParserConstants.EOF];
            } else {
                errorOffset = positions.offset(bad.beginLine, bad.beginColumn);
                found = bad.image;
            }
        }

        // token boundaries: every token el-impl read, the error position and both ends
        TreeSet<Integer> bounds = new TreeSet<Integer>();
        // Adding both ends makes the tokens cover the whole text. The TreeSet sorts the bounds and
        // drops duplicates, and spans between el-impl tokens become tokens of their own.
        bounds.add(0);
        bounds.add(expr.length());
        // The loop stops at EOF or at the end of the chain, since tokens not yet read have no
        // next.
        for (Token t = first.next; t != null && t.kind != ELParserConstants.EOF; t = t.next) {
            bounds.add(positions.offset(t.beginLine, t.beginColumn));
            // JavaCC end columns are inclusive, so +1 gives the offset just past the token.
            bounds.add(positions.offset(t.endLine, t.endColumn) + 1);
        }
        if (errorOffset >= 0) {
            bounds.add(errorOffset);
        }

        List<IToken> tokens = new ArrayList<IToken>();
        IToken errorToken = null;
        int start = 0;
        for (int end : bounds) {
            // This skips the 0 bound and any bound not past start, so no token is empty. Bounds
            // {0, 2, 5, 6} give tokens of lengths 2, 3 and 1.
            if (end <= start) {
                continue;
            }
            IToken token = tokenStream.addNextToken(ELAnalyzer.TOKEN_EXPRESSION, end - start);
            // errorOffset is itself a bound, so the token that starts there is the failing token.
            if (start == errorOffset) {
                errorToken = token;
            }
            tokens.add(token);
            start = end;
        }

        ELNode ret;
        if (node != null) {
            ret = new GlassFishELNode(expr, unwrap(node));
        } else {
            ret = new SyntaxErrorELNode(expr);
            // an error at the end of the text is shown on the last token
            if (errorToken == null) {
                errorToken = tokens.get(tokens.size() - 1);
            }
            diags.add(errorToken.getStartingOffset(), errorToken.getEndingOffset(),
                    "jsp.el.syntax-error", new Object[] {found}, Diagnostic.Severity.ERROR);
        }
        // Empty text adds no tokens, and the node is then left without tokens.
        if (!tokens.isEmpty()) {
            ret.setFirstToken(tokens.get(0));
            ret.setLastToken(tokens.get(tokens.size() - 1));
        }
        return ret;
    }

    /**
     * The node el-impl evaluates: a composite of one part stands for that part,
     * and a single ${...} or #{...} for the expression inside it.
     */
    private static Node unwrap(Node node) {
        // The composite is unwrapped first, so "${a}" ends at the node for a, with no composite or
        // dynamic wrapper left.
        if (node instanceof AstCompositeExpression && node.jjtGetNumChildren() == 1) {
            node = node.jjtGetChild(0);
        }
        if (node instanceof AstDeferredExpression || node instanceof AstDynamicExpression) {
            node = node.jjtGetChild(0);
        }
        return node;
    }

    /**
     * el-impl's character stream with a tab counted as one column, so that
     * columns are character positions within their line.
     */
    private static class CharStream extends SimpleCharStream {
        CharStream(String text) {
            super(new StringReader(text));
            // With the default tab size, columns after a tab would be larger than character
            // positions, and offset would point past the token.
            tabSize = 1;
        }
    }

    /**
     * Turns el-impl's 1-based line and column into an offset in the text; a
     * line ends at "\n", "\r\n" or a lone "\r", as el-impl counts them.
     */
    private static class LineColumn {
        private final List<Integer> lineStarts = new ArrayList<Integer>();

        LineColumn(String text) {
            lineStarts.add(0);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // In "\r\n" the line starts after the "\n"; a lone "\r", including one at the very
                // end, starts a new line.
                if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                    lineStarts.add(i + 1);
                }
            }
        }

        int offset(int line, int column) {
            return lineStarts.get(line - 1) + column - 1;
        }
    }
}
