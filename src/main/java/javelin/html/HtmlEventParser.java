package javelin.html;

import com.bea.compiler.IToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Processes a stream of html tokens, returning a call to the given event handler
 * for each non-trivial token. This class also processes some errors and provides
 * some normalization (AutoClose, etc).
 */
public class HtmlEventParser
{
    /**
     * Sets the event handler.
     */
    public void setEventHandler(HtmlEventHandler handler)
    {
        _handler = handler;
    }

    /**
     * If we're inside an attribute, end it.
     */
    protected void endAttribute(IToken tk, boolean fBefore)
    {
        if (_handler.inAttribute())
            _handler.onEndAttribute(tk, fBefore);
    }

    protected String getName(IToken tk)
    {
        String str = tk.getLexeme();
        switch (tk.getType())
        {
            case HtmlScanner.TAG_START:
                // TODO: remove prefix.
                return str.substring(1); // skip leading '<'
            case HtmlScanner.END_TAG:
                // TODO: remove prefix.
                return str.substring(2, str.length() - 1).trim();
            case HtmlScanner.ATTRIBUTE_NAME:
                if (str.endsWith("="))
                    return str.substring(0, str.length() - 1).trim();
                else
                    return str.trim();
            default:
                return str;
        }
    }

    /**
     * Closes each open tag up to the one matching the end tag, or reports an
     * unmatched end tag.
     */
    protected void endTag(IToken tk)
    {
        // Find the depth of the matching open tag.
        String strTag = getName(tk);
        int iTag;
        String strTagCompare;
        // Counts how many open tags lie above the matching one, comparing names without regard to
        // case. A null from topTag means none match.
        for (iTag = 0; (strTagCompare = _handler.topTag(iTag)) != null
            && !strTagCompare.equalsIgnoreCase(strTag); iTag++)
        {
            // no body here.
        }
        if (strTagCompare == null)
        {
            _handler.onUnmatchedEndTag(tk);
        }
        else
        {
            // Each tag above the match is closed as auto-closed before the real end tag is
            // reported, so the handler's stack stays nested.
            for (int iClose = 0; iClose < iTag; iClose++)
            {
                _handler.topTag(0).toLowerCase();
                _handler.onEndTag(_handler.topTag(0), tk, true);
            }
            _handler.onEndTag(strTag, tk, false);
        }
    }

    /**
     * Processes the next token, calling the matching event on the handler.
     */
    public void processToken(IToken tk)
    {
        switch (tk.getType())
        {
            case HtmlScanner.TEXT:
            case HtmlScanner.LT:
            case HtmlScanner.OPEN_QUOTE:
            case HtmlScanner.EQUALS:
            case HtmlScanner.DECLARATION:
            case HtmlScanner.PROCESSING_INSTRUCTION:
            case 9:
            case HtmlScanner.END_TAG_OPEN:
            case HtmlScanner.VALUE:
            case HtmlScanner.COMMENT_TEXT:
            case HtmlScanner.RAW_TEXT:
                _handler.onText(tk);
                break;
            case HtmlScanner.CLOSE_QUOTE:
                _handler.onText(tk);
                // The end of this token also ends any attribute in progress, after the text has
                // been passed on.
                endAttribute(tk, false);
                break;
            case HtmlScanner.TAG_START:
                String strTagName = getName(tk);
                // Auto-closing runs before the new tag begins, so an open td is closed before a
                // new td or tr opens.
                closeForStartTag(tk, strTagName);
                _handler.onStartTagBegin(strTagName, tk);
                break;
            case HtmlScanner.ATTRIBUTE_NAME:
                endAttribute(tk, true);
                _handler.onBeginAttribute(getName(tk), tk);
                break;
            case HtmlScanner.TAG_ERROR:
                endAttribute(tk, true);
                _handler.onText(tk);
                break;
            case HtmlScanner.END_TAG:
                endTag(tk);
                break;
            case HtmlScanner.TAG_END:
            case HtmlScanner.TAG_EMPTY_END:
                if (_handler.inStartTag())
                {
                    endAttribute(tk, true);
                    // The empty-tag test uses the tag still on top of the stack, which is the tag
                    // whose start is ending.
                    _handler.onStartTagEnd(tk, HtmlLanguage
                        .isEmptyTag(_handler.topTag(0)));
                }
                else
                {
                    // Start tag end typed outside of tag.
                    // This is going to cause separate errors
                    // so it's up to the checker to deal with it.
                    _handler.onText(tk);
                }
                break;
            case HtmlScanner.COMMENT_START:
                _handler.onBeginComment(tk);
                break;
            case 0:
            case HtmlScanner.WHITESPACE:
                break; // ignored
            case HtmlScanner.COMMENT_END:
                _handler.onEndComment(tk);
                break;
            default:
                assert false;
                // Unknown tokens are passed through as text.
                _handler.onText(tk);
                break;
        }
    }

    void closeForStartTag(IToken tk, String strStartTag)
    {
        Set setAutoClose = (Set)s_mapAutoClose.get(strStartTag.toLowerCase());
        if (setAutoClose == null)
            return;
        // Closes open tags while the top one is in the set; for example a new tr closes td, th and
        // tr in turn and stops at the first tag not listed, such as table.
        for (;;)
        {
            String strTagName = _handler.topTag(0);
            if (strTagName == null)
                break;
            strTagName = strTagName.toLowerCase();
            if (!setAutoClose.contains(strTagName))
                break;
            _handler.onEndTag(strTagName, tk, true);
        }
    }

    HtmlEventHandler _handler;

    // Auto-closing rules: start tag name -> open tags it closes.
    static HashMap s_mapAutoClose = new HashMap();

    static Set makeSet(String str)
    {
        // Input is a list of names each ending in ';'; "th;td;" gives the set {th, td}.
        assert str.endsWith(";");
        assert !str.startsWith(";");
        HashSet ret = new HashSet();
        int idxLast = -1;
        for (int idxNext; (idxNext = str.indexOf(";", idxLast + 1)) != -1; idxLast = idxNext)
            ret.add(str.substring(idxLast + 1, idxNext));
        return ret;
    }
    static
    {
        s_mapAutoClose.put("td", makeSet("th;td;"));
        s_mapAutoClose.put("th", makeSet("th;td;"));
        s_mapAutoClose.put("tr", makeSet("tr;th;td;"));
        s_mapAutoClose.put("li", makeSet("li;"));
        s_mapAutoClose.put("dt", makeSet("dt;dd;"));
        s_mapAutoClose.put("dd", makeSet("dt;dd;"));
        s_mapAutoClose.put("option", makeSet("option;"));
        s_mapAutoClose.put("a", makeSet("a;"));
        s_mapAutoClose.put("p", makeSet("p;"));
        s_mapAutoClose.put("h1", makeSet("p;"));
        s_mapAutoClose.put("h2", makeSet("p;"));
        s_mapAutoClose.put("h3", makeSet("p;"));
        s_mapAutoClose.put("h4", makeSet("p;"));
        s_mapAutoClose.put("h5", makeSet("p;"));
        s_mapAutoClose.put("h6", makeSet("p;"));
        s_mapAutoClose.put("div", makeSet("p;"));
    }

    static HashMap s_mapPotentialAutoClose;
    static
    {
        s_mapPotentialAutoClose = new HashMap();
    }

}
