// Stand-in for the host compiler framework: a text buffer over a string.
package com.bea.languages.lang;

import com.bea.compiler.ITextBuffer;

/**
 * The text of a file or of a nested region.
 */
public class TextBuffer implements ITextBuffer
{
    public TextBuffer(String text)
    {
        _text = text;
    }

    public int getSize()
    {
        return _text.length();
    }

    public char getChar(int offset)
    {
        return _text.charAt(offset);
    }

    public String getText()
    {
        return _text;
    }

    public String getText(int offset, int size)
    {
        return _text.substring(offset, offset + size);
    }

    private final String _text;
}
