// Stand-in for the host compiler framework: the line table of a text.
package com.bea.languages.lang;

import com.bea.compiler.ILineInfo;

import java.util.Arrays;

/**
 * Lines of a text; a line ends at "\n", "\r\n" or "\r". Lines and columns count from 0.
 */
public class LineInfo implements ILineInfo
{
    public LineInfo(String text)
    {
        int[] starts = new int[16];
        int[] ends = new int[16];
        int n = 0;
        int start = 0;
        int len = text.length();
        for (int i = 0; i <= len; i++)
        {
            char ch = i < len ? text.charAt(i) : '\n';
            if (ch != '\n' && ch != '\r')
                continue;
            if (n == starts.length)
            {
                starts = Arrays.copyOf(starts, n * 2);
                ends = Arrays.copyOf(ends, n * 2);
            }
            starts[n] = start;
            ends[n] = i;
            n++;
            if (ch == '\r' && i + 1 < len && text.charAt(i + 1) == '\n')
                i++;
            start = i + 1;
        }
        _starts = Arrays.copyOf(starts, n);
        _ends = Arrays.copyOf(ends, n);
    }

    public int getNumLines()
    {
        return _starts.length;
    }

    /** Offsets before the text give line 0, offsets past it the last line. */
    public int getLine(int offset)
    {
        int i = Arrays.binarySearch(_starts, offset);
        if (i >= 0)
            return i;
        return Math.max(0, -i - 2);
    }

    public int getColumn(int offset)
    {
        return offset - _starts[getLine(offset)];
    }

    public int getStartingOffset(int line)
    {
        return _starts[line];
    }

    public int getEndingOffset(int line)
    {
        return _ends[line];
    }

    private final int[] _starts;
    private final int[] _ends;
}
