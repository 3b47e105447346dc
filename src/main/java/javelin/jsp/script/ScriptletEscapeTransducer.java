/*
 * Finds, from a start offset, the first "%\>" in scriptlet text and returns it as a
 * three-character entity replaced by "%>".
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * Transducer that escapes special characters that appear inside of scriptlets.
 *
 */

public class ScriptletEscapeTransducer
        implements ITransducer
{
    public Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        // Stops two characters short of the end, so the reads at i + 1 and i + 2 stay inside the
        // buffer.
        for (int i = startingOffset; i < buffer.getSize() - 2; i++)
        {
            char ch = buffer.getChar(i);

            if (ch != '%' || buffer.getChar(i + 1) != '\\' || buffer.getChar(i + 2) != '>')
                continue;

            ITransducer.Entity ret = new ITransducer.Entity();

            ret.startingOffset = i;
            ret.size = 3;
            ret.value = "%>";

            return ret;
        }

        return null;
    }
}
