// Stand-in for the host compiler framework: the tokens of a file or of a nested region.
package com.bea.compiler;

/**
 * Tokens in order, with the text they were scanned from. Token offsets are file offsets: a nested
 * region's stream starts at the region's offset in the file, and its line info is the file's.
 */
public interface ITokenStream
{
    ILanguage getLanguage();

    ITextBuffer getTextBuffer();

    DiagnosticList getDiagnosticList();

    /** The line info of the whole file. */
    ILineInfo getAbsoluteLineInfo();

    /** The file offset of the stream's first character. */
    int getStartingOffset();

    /** The number of characters the stream covers. */
    int getSize();

    /**
     * The token holding the offset; with fPrevious, the token ending at the offset wins over the
     * one starting there. An offset at the end of the stream gives the last token; null outside.
     */
    IToken getTokenAtOffset(int offset, boolean fPrevious);

    /** The tokens from the one getTokenAtOffset(offset, fPrevious) gives to the end. */
    Iterator getIterator(int offset, boolean fPrevious);

    /** The nested stream of the token, if it marks a nested language region. */
    ITokenStream getNestedLanguageTokens(IToken token);

    /** Appends a token at the end of the stream and returns it. */
    IToken appendAndGet(int size, int type, String lexeme);

    /** No more tokens may be added. */
    void setReadOnly();

    /** Walks tokens (IToken) in order. */
    interface Iterator extends java.util.Iterator
    {
    }
}
