// Stand-in for the host compiler framework: a reader over a text buffer.
package com.bea.languages.jsp.nestedlang;

import com.bea.compiler.ITextBuffer;

import java.io.Reader;

/**
 * Reads a text buffer from its start; scanners read their input through it.
 */
public class TextBufferReader extends Reader
{
    public TextBufferReader(ITextBuffer buffer)
    {
        _buffer = buffer;
    }

    public int read(char[] cbuf, int offset, int len)
    {
        int size = _buffer.getSize();
        if (_position >= size)
            return -1;
        int n = Math.min(len, size - _position);
        for (int i = 0; i < n; i++)
            cbuf[offset + i] = _buffer.getChar(_position + i);
        _position += n;
        return n;
    }

    public void close()
    {
    }

    private final ITextBuffer _buffer;
    private int _position;
}
