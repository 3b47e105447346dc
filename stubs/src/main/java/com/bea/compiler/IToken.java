// Stand-in for the host compiler framework: one token of a token stream.
package com.bea.compiler;

/**
 * A token: its type, its offsets (file offsets, the end exclusive), its text, and, for a token that
 * marks a region of a nested language, that language's token stream.
 */
public interface IToken
{
    int getType();

    int getStartingOffset();

    int getEndingOffset();

    int getSize();

    String getLexeme();

    ITokenStream getNestedLanguageTokens();

    boolean isNestedLanguageMarker();
}
