// Stand-in for the host compiler framework: the text a token stream is scanned from.
package com.bea.compiler;

/**
 * Read-only text; offsets count from 0 at the buffer's first character.
 */
public interface ITextBuffer
{
    int getSize();

    char getChar(int offset);

    String getText();

    String getText(int offset, int size);
}
