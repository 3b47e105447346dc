/*
 * Finds, from a start offset, the first escape sequence in JSP text and returns it with its
 * replacement. Sequences are backslash-escaped quotes, backslashes, dollar and pound signs, and
 * the escaped delimiters "%\>" and "<\%". The two flags decide how the EL openers "${" and "#{"
 * are treated, because escapes before them must be kept or doubled depending on whether deferred
 * syntax is live. The scan stops one character short of the end, so a lone final backslash is
 * never an entity.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * Transducer that escapes various quotations and other various things.
 *
 */

public class QuotingEscapeTransducer
        implements ITransducer
{
    boolean _isELIgnored;
    boolean _isDeferredSyntaxAllowedAsLiteral;

    public QuotingEscapeTransducer(boolean isELIgnored)
    {
        // Deferred syntax is then treated as live unless EL is ignored.
        this(isELIgnored, false);
    }

    public QuotingEscapeTransducer(boolean isELIgnored, boolean isDeferredSyntaxAllowedAsLiteral)
    {
        _isELIgnored = isELIgnored;
        _isDeferredSyntaxAllowedAsLiteral = isDeferredSyntaxAllowedAsLiteral;
    }

    public Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        for (int i = startingOffset; i < buffer.getSize() - 1; i++)
        {
            char ch = buffer.getChar(i);

            String strValue = "";

            int cchEntity = 0;

            if (ch == '\\')
            {
                switch (buffer.getChar(i + 1))
                {
                    case '\\':

                        strValue = "\\";
                        cchEntity = 2;

                        boolean containsEL = false;
                        boolean isDeferredDeactivated = false;
                        ch = '\\';

                        int j;

                        // Skips the rest of the backslash run to find the first other character at
                        // j, to see whether the run comes before an EL opener.
                        for (j = i + 2; j < buffer.getSize() - 1; j++)
                        {
                            if (buffer.getChar(j) == '\\')
                                continue;
                            else
                            {
                                ch = buffer.getChar(j);

                                if (ch == '$')
                                {
                                    if (buffer.getChar(j + 1) == '{')
                                        containsEL = true;
                                }
                                else if (ch == '#')
                                {
                                    if (buffer.getChar(j + 1) == '{')
                                    {
                                        containsEL = true;
                                        if (_isELIgnored || _isDeferredSyntaxAllowedAsLiteral)
                                            isDeferredDeactivated = true;
                                    }
                                }
                                break;
                            }
                        }

                        // Backslashes before a live "${" or "#{" are left untouched and the scan
                        // moves on. With no opener after the run, only the first two backslashes
                        // collapse to one.
                        if (containsEL && !isDeferredDeactivated)
                        {
                            continue;
                        }
                        else if (!containsEL)
                            break;

                        StringBuilder value = new StringBuilder();
                        for (int k = 0; k < j - i; k++)
                            value.append('\\');

                        // The replacement keeps the run and adds escapes that keep "#{" literal.
                        // For two backslashes followed by "#{", j - i is 2, and the four
                        // characters become three backslashes and "#{".
                        if ((j - i) % 2 == 0)
                            value.append("\\#{");
                        else
                            value.append("\\\\#{");

                        strValue = value.toString();

                        cchEntity = j - i + 2;

                        break;

                    case '$':
                        // With EL ignored, "\$" stays as written; otherwise the pair is replaced
                        // by the same two characters.
                        if (_isELIgnored)
                        {
                            continue;
                        }

                        strValue = "\\$";
                        cchEntity = 2;
                        break;
                    case '#':
                        // "\#{" is rewritten only when deferred syntax is inactive and a brace
                        // follows. Its three characters become three backslashes and "#{".
                        if ((!_isELIgnored && !_isDeferredSyntaxAllowedAsLiteral) || i >= buffer.getSize() - 2 ||
                                buffer.getChar(i + 2) != '{')
                        {
                            continue;
                        }
                        strValue = "\\\\\\#{";
                        cchEntity = 3;
                        break;
                    case '"':
                        strValue = "\"";
                        cchEntity = 2;
                        break;
                    case '\'':
                        strValue = "'";
                        cchEntity = 2;
                        break;
                    default:
                        continue;
                }
            }
            else if ((_isELIgnored || _isDeferredSyntaxAllowedAsLiteral) && ch == '#' && buffer.getChar(i + 1) == '{')
            {
                // A bare "#{" is escaped when deferred syntax is inactive, so it stays literal.
                strValue = "\\#{";
                cchEntity = 2;
            }
            else if (ch == '%' && i < buffer.getSize() - 2)
            {
                // "%\>" and "<\%" lose their backslash; the guard on i keeps i + 2 inside the
                // buffer.
                if (buffer.getChar(i + 1) != '\\' || buffer.getChar(i + 2) != '>')
                {
                    continue;
                }
                strValue = "%>";
                cchEntity = 3;
            }
            else if (ch == '<' && i < buffer.getSize() - 2)
            {
                if (buffer.getChar(i + 1) != '\\' || buffer.getChar(i + 2) != '%')
                {
                    continue;
                }
                strValue = "<%";
                cchEntity = 3;
            }
            else
            {
                continue;
            }

            ITransducer.Entity ret = new ITransducer.Entity();

            ret.startingOffset = i;
            ret.size = cchEntity;
            ret.value = strValue;

            return ret;
        }

        return null;
    }
}
