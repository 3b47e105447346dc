/*
 * Checks that ClientHtmlParser reports a short HTML document as callback events, in order. An
 * anonymous callback turns each event into a string in one shared list, the parser runs over the
 * text, and the list is compared with the expected sequence. The same text is then parsed again
 * inside a longer buffer, with the list cleared in between.
 */
package javelin.html;

import static org.junit.Assert.assertEquals;

import com.bea.compiler.html.IHtmlParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClientHtmlParserTest
{
    /** A document fed through ClientHtmlParser gives its events in order. */
    @Test
    public void eventsInOrder()
    {
        final List<String> events = new ArrayList<String>();
        ClientHtmlParser parser = new ClientHtmlParser();
        parser.setCallback(new IHtmlParser.Callback()
        {
            public void onText(IHtmlParser.IHtmlToken token)
            {
                events.add("text " + token.getText());
            }

            public void onStartTagBegin(String tagName, IHtmlParser.IHtmlToken token)
            {
                // Token offsets cover "<" plus the tag name: "<p" is 0-2, and "<br" starts after
                // 13 chars of start tag, 2 of "Hi" and 10 of comment, so 25-28.
                events.add("start " + tagName + " " + token.getStart() + "-" + token.getEnd());
            }

            public void onBeginAttribute(String attribute, IHtmlParser.IHtmlToken token)
            {
                events.add("attribute " + attribute);
            }

            public void onEndAttribute()
            {
                events.add("end attribute");
            }

            public void onStartTagEnd(IHtmlParser.IHtmlToken token)
            {
                events.add("start end " + token.getText());
            }

            public void onEndTag(String tagName, IHtmlParser.IHtmlToken token)
            {
                // For br the end event carries no token, so only "end br" is recorded.
                events.add("end " + tagName + (token == null ? "" : " " + token.getText()));
            }

            public void onBeginComment(IHtmlParser.IHtmlToken token)
            {
                events.add("comment " + token.getText());
            }

            public void onEndComment(IHtmlParser.IHtmlToken token)
            {
                events.add("comment end " + token.getText());
            }
        });
        char[] text = "<p class=\"x\">Hi<!-- c --><br></p>".toCharArray();
        parser.parse(text, 0, text.length);

        // The attribute's "=", each quote and the value each come as separate text events after
        // the attribute name.
        String[] expected = {
            "start p 0-2", "attribute class", "text =", "text \"", "text x", "text \"",
            "end attribute", "start end >", "text Hi", "comment <!--", "text  c ", "comment end -->",
            "start br 25-28", "start end >", "end br", "end p </p>"};
        assertEquals(Arrays.asList(expected), events);

        // The same text inside a larger buffer: texts come from the range, offsets count from its start.
        char[] padded = ("abc" + new String(text) + "def").toCharArray();
        // Without clearing, the second comparison would see the first run's events too.
        events.clear();
        parser.parse(padded, 3, text.length);
        // The expected list is reused unchanged, so the trailing "def" outside the range must give
        // no events.
        assertEquals(Arrays.asList(expected), events);
    }
}
