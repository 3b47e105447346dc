// Stand-in for the host compiler framework: token stream helpers.
package com.bea.languages.jsp;

import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;

/**
 * Helpers over token streams.
 */
public class TokenUtil
{
    /** The token at the end of the stream, or null when the stream has none there. */
    public static IToken getLastToken(ITokenStream tokenStream)
    {
        return tokenStream.getTokenAtOffset(tokenStream.getStartingOffset() + tokenStream.getSize(), false);
    }
}
