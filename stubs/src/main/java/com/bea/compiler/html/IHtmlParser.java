// Stand-in for the host compiler framework: an event parser of HTML text for the page designer.
package com.bea.compiler.html;

/**
 * Scans HTML text and reports tags, attributes, comments and text to a callback.
 */
public interface IHtmlParser
{
    void setCallback(Callback callback);

    void parse(char[] rgch, int offset, int len);

    /** The attribute being read, or null outside one. */
    String currentAttribute();

    /** The i-th open tag counted from the innermost (0), or null. */
    String topTag(int i);

    boolean isInStartTag();

    public interface Callback
    {
        void onText(IHtmlToken token);

        void onStartTagBegin(String tagName, IHtmlToken token);

        void onBeginAttribute(String attribute, IHtmlToken token);

        void onEndAttribute();

        void onStartTagEnd(IHtmlToken token);

        /** token is null when the tag is closed implicitly or by "/>". */
        void onEndTag(String tagName, IHtmlToken token);

        void onBeginComment(IHtmlToken token);

        void onEndComment(IHtmlToken token);
    }

    /**
     * A piece of the parsed text; offsets count from the start of the parsed range.
     */
    public interface IHtmlToken
    {
        int getStart();

        int getEnd();

        String getText();
    }
}
