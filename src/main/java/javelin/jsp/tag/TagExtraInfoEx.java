package javelin.jsp.tag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The extra info of a tag without a TEI class: its scripting variables come from the
 * variable declarations of the TLD or of the tag file.
 */
public class TagExtraInfoEx extends TagExtraInfo
{
    private TagVariableInfo[] _variables;

    public TagExtraInfoEx(TagVariableInfo[] variables)
    {
        // A null array becomes an empty one, so getVariableInfo needs no null check.
        _variables = variables != null ? variables : new TagVariableInfo[0];
    } // ctor

    /**
     * A variable named from an attribute takes the attribute's value as its name; it is left out
     * when that value is not known at translation time.
     */
    public VariableInfo[] getVariableInfo(TagData data)
    {
        List list = new ArrayList();
        for (int i = 0; i < _variables.length; i++) {
            TagVariableInfo tvi = _variables[i];
            String name = tvi.getNameGiven();
            if (tvi.getNameFromAttribute() != null) {
                Object value = data.getAttribute(tvi.getNameFromAttribute());
                // A missing attribute or any non-String value gives no name, and the variable is
                // skipped.
                name = value instanceof String ? (String)value : null;
            }
            if (name != null) {
                // Class name, declare flag and scope are passed on as declared.
                list.add(new VariableInfo(name, tvi.getClassName(), tvi.getDeclare(),
                    tvi.getScope()));
            }
        }
        return (VariableInfo[])list.toArray(new VariableInfo[list.size()]);
    } // getVariableInfo
} // class TagExtraInfoEx
