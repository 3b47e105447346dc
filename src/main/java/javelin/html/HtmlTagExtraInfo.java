package javelin.html;

import com.bea.compiler.IToken;

import javax.servlet.jsp.tagext.TagExtraInfo;

/**
 * The extra info of the tags of the HTML tag library: each tag has a grammar that the HTML
 * checker feeds with the attribute values of every element of that tag.
 */
public class HtmlTagExtraInfo extends TagExtraInfo
{
    /**
     * Made once per extra info, so one grammar serves every element of the tag.
     */
    private final HtmlTagGrammar _grammar = new HtmlTagGrammar();

    public HtmlTagGrammar getGrammar()
    {
        return _grammar;
    }

    /**
     * Receives one element at a time: begin, the value of each attribute (null for a valueless
     * one), end. Names are checked against the tag library by the checker itself; plain HTML
     * puts no further rule on the values, so the grammar accepts them all.
     */
    public static class HtmlTagGrammar
    {
        /**
         * Left empty: every value is accepted, so the grammar reports nothing.
         */
        public void begin(IToken first, IToken last)
        {
        }

        public void recordValue(String name, String value, IToken valueBegin, IToken valueEnd)
        {
        }

        public void end(IToken first, IToken last)
        {
        }
    }
}
