/*
 * Finds, from a start offset, the first XML character reference in the text and returns it with
 * its decoded character. References are the five named entities and decimal or hexadecimal numeric
 * references. When translating action attributes, it also rewrites backslash runs that come before
 * "${" or "#{". With deferred syntax as literal, it also escapes "\#{" and bare "#{". The
 * no-argument constructor turns both of these off, leaving only entity decoding.
 */
package javelin.jsp.script;

import com.bea.compiler.ITextBuffer;
import com.bea.languages.ITransducer;

/**
 * Transducer that replaces XML escape sequences.
 */

public class XMLSimpleTransducer
        implements ITransducer
{
    boolean _isDeferredSyntaxAsLiteral;
    boolean _isTranslatingActionAttributes;

    public XMLSimpleTransducer()
    {
        _isDeferredSyntaxAsLiteral = false;
        _isTranslatingActionAttributes = false;
    }

    public XMLSimpleTransducer(boolean isTranslatingActionAttributes, boolean isDeferredSyntaxAsLiteral)
    {
        _isTranslatingActionAttributes = isTranslatingActionAttributes;
        _isDeferredSyntaxAsLiteral = isDeferredSyntaxAsLiteral;
    }

    private boolean matches(ITextBuffer buffer, int ichStart, String value)
    {
        // Fails rather than reading past the end when fewer characters remain than the entity
        // needs.
        if (ichStart + value.length() > buffer.getSize())
            return false;
        for (int i = 0; i < value.length(); i++)
        {
            if (buffer.getChar(ichStart + i) != value.charAt(i))
                return false;
        }
        return true;
    }

    public Entity findNextEntity(ITextBuffer buffer, int startingOffset)
    {
        // Stops one short of the end so the look-ahead at i + 1 is always in range, which means a
        // final '&' is never decoded.
        for (int i = startingOffset; i < buffer.getSize() - 1; i++)
        {
            String strValue = null;
            int cchEntity = 0;
            char ch = buffer.getChar(i);
            if (_isTranslatingActionAttributes && ch == '\\')
            {
                char chNext = buffer.getChar(i + 1);

                if (chNext == '\\')
                {
                    boolean containsEL = false;

                    int j;
                    for (j = i + 2; j < buffer.getSize() - 1; j++)
                    {
                        chNext = buffer.getChar(j);

                        if (chNext == '\\')
                            continue;
                        else
                        {
                            if (((chNext == '$') || (chNext == '#')) && (buffer.getChar(j + 1) == '{'))
                                containsEL = true;
                            break;
                        }
                    }

                    // A backslash run that is not followed by "${" or "#{" produces no entity, and
                    // the scan moves to the next character.
                    if (!containsEL)
                        continue;

                    StringBuilder value = new StringBuilder();
                    escapeBackslashes(value, i, j);
                    escapePoundOrDollar(value, chNext);

                    // The entity covers the whole run plus the two opener characters. For two
                    // backslashes then "${" with the literal flag off, j - i is 2, and the four
                    // characters become three backslashes and "${".
                    cchEntity = j - i + 2;
                    strValue = value.toString();
                }
                else if (chNext == '#')
                {
                    // "\#{" is rewritten only with deferred syntax as literal and a brace after
                    // the pound sign; it becomes three backslashes and "#{".
                    if (!_isDeferredSyntaxAsLiteral || i >= buffer.getSize() - 2 || buffer.getChar(i + 2) != '{')
                        continue;
                    strValue = "\\\\\\#{";
                    cchEntity = 3;
                }
            }
            else if (_isTranslatingActionAttributes && _isDeferredSyntaxAsLiteral && ch == '#' &&
                    buffer.getChar(i + 1) == '{')
            {
                strValue = "\\#{";
                cchEntity = 2;
            }
            else if (ch == '&')
            {
                char chNext = buffer.getChar(i + 1);
                // A name that matches none of the listed entities leaves strValue null, so the
                // ampersand stays and the scan goes on.
                switch (chNext)
                {
                    case 'a':
                        if (matches(buffer, i, "&amp;"))
                        {
                            strValue = "&";
                            cchEntity = 5;
                            break;
                        }

                        if (matches(buffer, i, "&apos;"))
                        {
                            strValue = "'";
                            cchEntity = 6;
                            break;
                        }
                        break;

                    case 'g':
                        if (matches(buffer, i, "&gt;"))
                        {
                            strValue = ">";
                            cchEntity = 4;
                            break;
                        }

                        break;

                    case 'l':
                        if (matches(buffer, i, "&lt;"))
                        {
                            strValue = "<";
                            cchEntity = 4;
                            break;
                        }

                        break;

                    case 'q':
                        if (matches(buffer, i, "&quot;"))
                        {
                            strValue = "\"";
                            cchEntity = 6;
                            break;
                        }

                        break;

                    case '#':
                        boolean fFoundSemi = false;
                        int ichSemi;

                        // Only a lowercase 'x' marks a hexadecimal reference; digits are read from
                        // i + 3 for hexadecimal and from i + 2 for decimal.
                        boolean meetHex = i + 2 < buffer.getSize() && buffer.getChar(i + 2) == 'x';

                        for (ichSemi = i + (meetHex ? 3 : 2); ichSemi < buffer.getSize(); ichSemi++)
                        {
                            char chCheck = buffer.getChar(ichSemi);
                            if (chCheck == ';')
                            {
                                fFoundSemi = true;
                                break;
                            }

                            // A character that is not a digit of the chosen base ends the search
                            // before any semicolon, so "&#12a;" is left unchanged.
                            if ((!meetHex && (chCheck < '0' || chCheck > '9')) ||
                                    (meetHex && ((chCheck < '0' || chCheck > '9') && (chCheck < 'a' || chCheck > 'f') &&
                                            (chCheck < 'A' || chCheck > 'F'))))
                            {
                                break;
                            }
                        }

                        if (!fFoundSemi)
                            break;

                        String strNum = buffer.getText(i + (meetHex ? 3 : 2), ichSemi - i - (meetHex ? 3 : 2));
                        try
                        {
                            // An empty number, as in "&#;", or one too large for an int throws
                            // NumberFormatException. It is caught below, leaving the text
                            // unchanged.
                            int x = Integer.valueOf(strNum, meetHex ? 16 : 10);

                            // Only references from 1 to 255 are replaced. For example "&#65;"
                            // becomes 'A' and "&#x41;" also becomes 'A', consuming 5 and 6
                            // characters. Values outside that range are left as text.
                            if (x <= 255 && x > 0)
                            {
                                strValue = new String(new char[]
                                {(char) x});
                                cchEntity = ichSemi - i + 1;
                            }
                        }
                        catch (Exception ex)
                        {
                            // not a valid character reference; leave the text as is
                        }
                }
            }

            // A null value means no sequence starts at i, so the loop tries the next offset.
            if (strValue != null)
            {
                ITransducer.Entity ret = new ITransducer.Entity();

                ret.startingOffset = i;
                ret.value = strValue;
                ret.size = cchEntity;

                return ret;
            }
        }

        return null;
    }

    /**
     * Appends two backslashes for each backslash in the run but one, then one more, so a run of
     * three, where j - i is 3, becomes five.
     */
    private void escapeBackslashes(StringBuilder value, int i, int j)
    {
        for (int k = 0; k < j - i - 1; k++)
        {
            value.append('\\');
            value.append('\\');
        }

        value.append('\\');
    }

    private void escapePoundOrDollar(StringBuilder value, char ch)
    {

        // With deferred syntax as literal, the opener gets two more backslashes before it;
        // otherwise it is appended as is.
        if (_isDeferredSyntaxAsLiteral)
        {
            value.append("\\\\");
            value.append(ch);
            value.append('{');
        }
        else
        {
            value.append(ch);
            value.append('{');
        }

    }
}
