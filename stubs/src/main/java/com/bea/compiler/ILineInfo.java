// Stand-in for the host compiler framework: line table of a text.
package com.bea.compiler;

/**
 * Turns offsets into 0-based lines and columns and back.
 */
public interface ILineInfo
{
    int getNumLines();

    /** The line holding the offset. */
    int getLine(int offset);

    /** The offset's distance from the start of its line. */
    int getColumn(int offset);

    int getStartingOffset(int line);

    /** The end of the line, before its line break. */
    int getEndingOffset(int line);
}
