package javelin.jsp.tag;

import com.bea.compiler.IToken;

import javelin.jsp.parserruntime.Scanner;
import javelin.jsp.parserruntime.Symbol;

/**
 * Parser for the symbols of a TagScanner:
 * <pre>
 *   tag       ::= TAG_NAME item*
 *   item      ::= ATTR_NAME [EQUALS (ATTR_VALUE | EXPR_VALUE)] | ERROR
 * </pre>
 * An attribute without "=" has no value; a run of bad characters becomes a nameless attribute,
 * kept as text between the attributes. Any other symbol is a syntax error, which is reported
 * and thrown.
 */
public class TagParser
{
    private TagScanner _scanner;
    private Symbol _sym;
    // token of the last symbol consumed
    private IToken _lastToken;

    public void setScanner(Scanner scanner)
    {
        _scanner = (TagScanner) scanner;
    }

    /**
     * Parses the whole input; the returned symbol's value is the TagNode.Tag with its attributes
     * chained in source order.
     */
    public Symbol parse() throws Exception
    {
        boolean isXML = _scanner.isXMLDocument();
        // The first advance has no symbol to record, so _lastToken stays null until a symbol is
        // consumed.
        advance();
        IToken name = expect(TagScanner.TAG_NAME);

        TagNode.Attribute first = null;
        TagNode.Attribute prev = null;
        while (_sym.sym != TagScanner.EOF)
        {
            TagNode.Attribute attr;
            if (_sym.sym == TagScanner.ERROR)
            {
                // A run of bad characters becomes a nameless attribute whose value token is that
                // text, so it keeps its place between the attributes.
                attr = new TagNode.Attribute(null, _sym.first, false, false, isXML);
                advance();
            }
            else
            {
                IToken attrName = expect(TagScanner.ATTR_NAME);
                if (_sym.sym == TagScanner.EQUALS)
                {
                    advance();
                    boolean isExpr = _sym.sym == TagScanner.EXPR_VALUE;
                    if (!isExpr && _sym.sym != TagScanner.ATTR_VALUE)
                        syntaxError();
                    // Only ATTR_VALUE and EXPR_VALUE get here, since syntaxError always throws,
                    // and the scanner gives both a Boolean value.
                    boolean unterminated = ((Boolean) _sym.value).booleanValue();
                    attr = new TagNode.Attribute(attrName, _sym.first, isExpr, unterminated, isXML);
                    advance();
                }
                else
                    attr = new TagNode.Attribute(attrName, null, false, false, isXML);
            }

            if (prev == null)
                first = attr;
            else
                prev.next = attr;
            prev = attr;
        }

        TagNode.Tag tag = new TagNode.Tag(name, first);
        tag.setFirstToken(name);
        // With no attributes this is the tag name's token, because expect consumed it last.
        tag.setLastToken(_lastToken);
        return new Symbol(0, tag, name, _lastToken);
    }

    private void advance() throws Exception
    {
        if (_sym != null)
            _lastToken = _sym.first;
        _sym = _scanner.next_token();
    }

    private IToken expect(int sym) throws Exception
    {
        if (_sym.sym != sym)
            syntaxError();
        IToken token = _sym.first;
        advance();
        return token;
    }

    private void syntaxError() throws Exception
    {
        // Report before throwing; the scanner skips ERROR symbols, whose diagnostic it already
        // added, and symbols without a token.
        _scanner.reportSyntaxError(_sym);
        throw new Exception("tag syntax error at symbol " + _sym);
    }
}
