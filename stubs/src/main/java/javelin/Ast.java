// Stand-in for the host compiler framework: the AST of a file or of a nested region.
package javelin;

import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILanguage;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

import java.util.Iterator;

/**
 * A token stream and the root a parser set; the parse diagnostics are the stream's, and those of
 * the nested regions are the streams' that the stream's marker tokens carry.
 */
class Ast implements IAst
{
    Ast(ILanguage language, ITokenStream tokenStream)
    {
        _language = language;
        _tokenStream = tokenStream;
    }

    public ILanguage getLanguage()
    {
        return _language;
    }

    public ITokenStream getTokenStream()
    {
        return _tokenStream;
    }

    public IAstNode getRoot()
    {
        return _root;
    }

    public void setRoot(IAstNode root)
    {
        _root = root;
    }

    public DiagnosticList getDiagnosticList(boolean fIncludeNested)
    {
        if (!fIncludeNested)
            return _tokenStream.getDiagnosticList();
        DiagnosticList ret = new DiagnosticList(_language, _tokenStream.getAbsoluteLineInfo());
        ret.add(_tokenStream.getDiagnosticList());
        addNested(ret, _tokenStream);
        return ret;
    }

    private static void addNested(DiagnosticList list, ITokenStream tokenStream)
    {
        for (Iterator it = tokenStream.getIterator(tokenStream.getStartingOffset(), true); it.hasNext();)
        {
            ITokenStream nested = ((IToken) it.next()).getNestedLanguageTokens();
            if (nested != null)
            {
                list.add(nested.getDiagnosticList());
                addNested(list, nested);
            }
        }
    }

    private final ILanguage _language;
    private final ITokenStream _tokenStream;
    private IAstNode _root;
}
