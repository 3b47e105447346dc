package javelin.html;

import com.bea.compiler.IToken;

/**
 * Receives the events raised by HtmlEventParser while it walks the HTML tokens, and reports the
 * open-tag stack the parser needs for auto-closing.
 */
public interface HtmlEventHandler
{
    /**
     * The specified token is passed through as text.
     */
    void onText(IToken tk);

    /**
     * The specified token forms the start of a tag.
     */
    void onStartTagBegin(String strTag, IToken tk);

    /**
     * The specified token forms the start of an attribute, given the name of
     * the attribute.
     */
    void onBeginAttribute(String strName, IToken tk);

    /**
     * The specified token ends the current attribute. This is called whenever
     * the parser knows the attribute has ended. If fBefore, the attribute
     * ended before the current token.
     */
    void onEndAttribute(IToken tk, boolean fBefore);

    /**
     * The specified token ends a start tag. If fEmpty, the element is an
     * empty element (such as &lt;img&gt;) and has no content.
     */
    void onStartTagEnd(IToken tk, boolean fEmpty);

    /**
     * The specified token ends an open tag. If fAutoClose, then this end tag
     * was automatically inserted (for autoclose rules such as tr removes td).
     */
    void onEndTag(String strTag, IToken tk, boolean fAutoClose);

    /**
     * The specified token is a close tag for which there is no open tag.
     */
    void onUnmatchedEndTag(IToken tk);

    /**
     * The specified token begins a comment.
     */
    void onBeginComment(IToken tk);

    /**
     * The specified token ends a comment.
     */
    void onEndComment(IToken tk);

    /**
     * Are we currently inside an open tag?
     */
    boolean inStartTag();

    /**
     * Are we within an attribute?
     */
    boolean inAttribute();

    /**
     * Returns the desired tag from the top by count; top tag has count = 0. If
     * no tag is open at the desired depth, then null is returned.
     */
    String topTag(int count);

}
