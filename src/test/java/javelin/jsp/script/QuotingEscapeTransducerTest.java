/*
 * Checks QuotingEscapeTransducer, which finds the next escape sequence in a text and gives its
 * starting offset, size and replacement value. The first helper asks for the entity from offset 0,
 * and null means none was found. The constructor flags decide whether an escaped dollar and a "#{"
 * are reported.
 */
package javelin.jsp.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bea.languages.ITransducer;
import com.bea.languages.lang.TextBuffer;

import org.junit.Test;

public class QuotingEscapeTransducerTest
{
    private static ITransducer.Entity first( QuotingEscapeTransducer transducer, String text )
    {
        return transducer.findNextEntity( new TextBuffer( text ), 0 );
    }

    @Test
    public void unescapesQuotesAndScriptDelimiters()
    {
        QuotingEscapeTransducer transducer = new QuotingEscapeTransducer( false );
        // The Java literal is the four characters a, backslash, quote, b. The entity therefore
        // starts at 1, spans the two characters backslash and quote, and is replaced by a lone
        // quote.
        ITransducer.Entity quote = first( transducer, "a\\\"b" );
        assertEquals( 1, quote.startingOffset );
        assertEquals( 2, quote.size );
        assertEquals( "\"", quote.value );
        assertEquals( "%>", first( transducer, "x %\\> y" ).value );
        assertEquals( "<%", first( transducer, "<\\% y" ).value );
        assertNull( first( transducer, "plain text" ) );
    }

    @Test
    public void keepsAnEscapedDollarOnlyWhenElIsLive()
    {
        // With the flag false the backslash before "$" is kept in the value. With true, "\${" is
        // not reported at all.
        assertEquals( "\\$", first( new QuotingEscapeTransducer( false ), "\\${x}" ).value );
        assertNull( first( new QuotingEscapeTransducer( true ), "\\${x}" ) );
        // deferred syntax as a literal: "#{" is escaped for the Java string
        assertEquals( "\\#{", first( new QuotingEscapeTransducer( false, true ), "#{x}" ).value );
        // Without the second flag, "#{" yields no entity.
        assertNull( first( new QuotingEscapeTransducer( false ), "#{x}" ) );
    }
}
