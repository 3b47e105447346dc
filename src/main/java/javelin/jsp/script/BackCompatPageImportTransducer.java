/*
 * Finds, from a start offset, the first run of separators (semicolons, commas, whitespace) and
 * standalone "import" words in a page import attribute, and returns it as a replacement entity. A
 * run inside the text becomes ";\nimport ", which turns a list of class names into separate import
 * statements. A run at the very start, or one that reaches the end, becomes one space.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * Transducer that finds and replaces page imports with proper java statements.
 *
 */

public class BackCompatPageImportTransducer
        implements ITransducer
{
    protected boolean isSeparator(char ch)
    {
        if (ch == ';' || ch == ',' || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
            return true;
        return false;
    }

    protected boolean isImport(ITextBuffer buffer, int offset)
    {
        // Needs six characters from offset, and the later checks require a separator or buffer
        // edge on each side, so "important" is not matched.
        if (offset + 5 >= buffer.getSize())
            return false;
        if (! "import".equals(buffer.getText(offset,6)))
            return false;
        if (offset != 0 && ! isSeparator(buffer.getChar(offset - 1)))
            return false;
        if (offset + 6 != buffer.getSize() && ! isSeparator(buffer.getChar(offset + 6)))
            return false;
        return true;
    }

    public Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        for (int i = startingOffset; i < buffer.getSize(); i++)
        {
            int endOffset = -1;
            char ch = buffer.getChar(i);

            if (isSeparator(ch))
                endOffset = i + 1;
            else if (isImport(buffer, i))
                endOffset = i + 6;
            else
                continue;

            int j;
            // Takes in further separators and whole "import" words. For "import a.b; import c.d" a
            // match at 10 covers "; import " up to the 'c' at 19, size 9.
            for (j = endOffset; j < buffer.getSize(); j++)
            {
                if (isSeparator(buffer.getChar(j)))
                    continue;
                else if (isImport(buffer, j))
                    j += 5; // the loop steps past the last letter
                else
                    break;
            }
            endOffset = j;

            Entity entity = new Entity();

            entity.startingOffset = i;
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
