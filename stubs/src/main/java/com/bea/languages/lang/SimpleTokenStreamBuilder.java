// Stand-in for the host compiler framework: a builder that fills a TokenStream.
package com.bea.languages.lang;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.ILanguage;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IAnalyzer;

/**
 * Appends tokens to a token stream, each starting where the previous one ended, and puts
 * diagnostics on the stream's diagnostic list.
 */
public class SimpleTokenStreamBuilder implements IAnalyzer.ITokenStreamBuilder
{
    /** A builder for a new stream over the whole text. */
    public SimpleTokenStreamBuilder(ILanguage language, String text)
    {
        this(new TokenStream(language, text));
    }

    /** A builder that appends to the stream. */
    public SimpleTokenStreamBuilder(TokenStream tokenStream)
    {
        _tokenStream = tokenStream;
    }

    public IToken addNextToken(int type, int size)
    {
        return _tokenStream.add(type, size, null);
    }

    public void addDiagnostic(String msgId, IToken token, Object[] args, Diagnostic.Severity severity)
    {
        _tokenStream.getDiagnosticList().add(token.getStartingOffset(), token.getEndingOffset(), msgId, args, severity);
    }

    public ITokenStream getTokenStream()
    {
        return _tokenStream;
    }

    /** There is no incremental lexing: the host relexes whole files. */
    public IAnalyzer.IIncLexAlgorithm getDefaultIncLexer()
    {
        return null;
    }

    private final TokenStream _tokenStream;
}
