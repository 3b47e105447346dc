// Stand-in for the host compiler framework: a token of a TokenStream.
package com.bea.languages.lang;

import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

/**
 * A token over [startingOffset, startingOffset + size) of the file; a token that marks a nested
 * language region carries the region's stream.
 */
public class Token implements IToken
{
    public Token(int type, int startingOffset, int size, String lexeme, ITokenStream nestedTokens)
    {
        _type = type;
        _startingOffset = startingOffset;
        _size = size;
        _lexeme = lexeme;
        _nestedTokens = nestedTokens;
    }

    public int getType()
    {
        return _type;
    }

    public int getStartingOffset()
    {
        return _startingOffset;
    }

    public int getEndingOffset()
    {
        return _startingOffset + _size;
    }

    public int getSize()
    {
        return _size;
    }

    public String getLexeme()
    {
        return _lexeme;
    }

    public ITokenStream getNestedLanguageTokens()
    {
        return _nestedTokens;
    }

    public boolean isNestedLanguageMarker()
    {
        return _nestedTokens != null;
    }

    private final int _type;
    private final int _startingOffset;
    private final int _size;
    private final String _lexeme;
    private final ITokenStream _nestedTokens;
}
