/*
 * Finds, from a start offset, the first run of commas and whitespace in a page import list and
 * returns it as a replacement entity. The run becomes ";\nimport " when it lies between two names,
 * and one space when it starts the text or reaches its end. Unlike the back-compatible variant,
 * semicolons and "import" words are not part of a run.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * Transducer that finds and replaces page imports with proper java statements.
 *
 */

public class PageImportTransducer
        implements ITransducer
{
    protected boolean isSeparator(char ch)
    {
        if (ch == ',' || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
            return true;
        return false;
    }

    public Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        for (int i = startingOffset; i < buffer.getSize(); i++)
        {
            char ch = buffer.getChar(i);
            if (!isSeparator(ch))
                continue;

            int endOffset = i + 1;
            int j;
            for (j = endOffset; j < buffer.getSize(); j++)
            {
                ch = buffer.getChar(j);
                if (isSeparator(ch))
                    continue;

                break;
            }
            endOffset = j;

            Entity entity = new Entity();

            entity.startingOffset = i;
            // For "a.b, c.d" the run is ", " at offset 3, size 2.
            entity.size = endOffset - i;

            if (i == 0 || endOffset == buffer.getSize())
                entity.value = " ";
            else
                entity.value = ";\nimport ";

            return entity;
        }

        return null;
    }
}
