// Stand-in for the host compiler framework: rewrites parts of a nested region's text.
package com.bea.languages;

import com.bea.compiler.ITextBuffer;

/**
 * Finds the next stretch of text (an entity) to be replaced before a nested language scans it.
 */
public interface ITransducer
{
    /** The first entity at or after startingOffset, or null. */
    Entity findNextEntity(ITextBuffer buffer, int startingOffset);

    /** size characters from startingOffset that stand for value. */
    class Entity
    {
        public int startingOffset;
        public int size;
        public String value;
    }
}
