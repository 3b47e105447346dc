package javelin.html;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What HTML 4 says about the end tags of its elements. Names compare without regard to case.
 */
public class HtmlLanguage
{
    /** Elements with no content and no end tag. */
    private static final Set s_setEmpty = new HashSet(Arrays.asList(new String[] {
        "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex",
        "link", "meta", "param"}));

    /** Elements whose end tag may be left out. */
    private static final Set s_setOptionalEnd = new HashSet(Arrays.asList(new String[] {
        "body", "colgroup", "dd", "dt", "head", "html", "li", "option", "p", "tbody", "td",
        "tfoot", "th", "thead", "tr"}));

    public static boolean isEmptyTag(String tagName)
    {
        // Lowercased before the lookup, so "BR" matches "br"; a null name throws
        // NullPointerException.
        return s_setEmpty.contains(tagName.toLowerCase());
    }

    public static boolean isOptionalEnd(String tagName)
    {
        // The two sets share no name, so no element is both empty and optional-end.
        return s_setOptionalEnd.contains(tagName.toLowerCase());
    }
}
