/*
 * Checks ConversionUtils.coerce and its coerceTo helpers: which values fail with ELException, what
 * null and the empty string become for each target type, how strings turn into booleans, and how
 * numbers narrow, widen and convert to and from characters and strings. assertFails passes only
 * when coerce throws ELException. Any other exception ends the test with an error.
 */
package javelin.jsp.el;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.servlet.jsp.el.ELException;

import org.junit.Test;

/**
 * The JSP 2.0 EL coercion rules (JSP.2.8) that expression evaluation rests on.
 */
public class ConversionUtilsTest {

    private static void assertFails(Object value, Class type) {
        try {
            ConversionUtils.coerce(value, type);
            // fail throws AssertionError, not ELException, so the handler below does not swallow
            // it.
            fail("coercing " + value + " to " + type.getName() + " should fail");
        } catch (ELException expected) {
        }
    }

    @Test
    public void failedCoercionsThrowELException() {
        assertFails("abc", Long.class);
        assertFails("1.5", int.class);
        // Booleans and numbers do not coerce into each other in either direction.
        assertFails(Boolean.TRUE, Integer.class);
        assertFails(new Long(1), Boolean.class);
        assertFails("abc", Object[].class);
        try {
            // The type argument is the one getObjectType gives for the same value.
            ConversionUtils.coerceToLong("x", ConversionUtils.getObjectType("x"));
            fail("a non-numeric String is no long");
        } catch (ELException expected) {
        }
    }

    @Test
    public void nullAndEmptyStringRules() throws ELException {
        assertEquals("", ConversionUtils.coerce(null, String.class));
        // null gives zero for number types and false for booleans, but null for a type such as
        // Date that is neither.
        assertEquals(new Long(0), ConversionUtils.coerce(null, Long.class));
        assertEquals(new Integer(0), ConversionUtils.coerce("", int.class));
        assertEquals(BigDecimal.valueOf(0), ConversionUtils.coerce("", BigDecimal.class));
        assertEquals(Boolean.FALSE, ConversionUtils.coerce(null, Boolean.class));
        assertEquals(Boolean.FALSE, ConversionUtils.coerce("", boolean.class));
        // The empty string to Character gives the zero char.
        assertEquals(new Character((char) 0), ConversionUtils.coerce("", Character.class));
        assertNull(ConversionUtils.coerce(null, java.util.Date.class));
        // a String to a type without a PropertyEditor: "" gives null, anything else fails
        assertNull(ConversionUtils.coerce("", java.util.Date.class));
        assertFails("2004", java.util.Date.class);
    }

    @Test
    public void stringToBoolean() throws ELException {
        assertEquals(Boolean.TRUE, ConversionUtils.coerce("true", Boolean.class));
        assertEquals(Boolean.TRUE, ConversionUtils.coerce("TRUE", boolean.class));
        // Any text other than true, in any case, gives false rather than an error.
        assertEquals(Boolean.FALSE, ConversionUtils.coerce("yes", Boolean.class));
        assertEquals(Boolean.TRUE, ConversionUtils.coerceToBoolean(ConversionUtils.getObjectType("True"), "True"));
    }

    @Test
    public void numberNarrowingAndWidening() throws ELException {
        // 3.9 to int truncates toward zero, giving 3.
        assertEquals(new Integer(3), ConversionUtils.coerce(new Double(3.9), int.class));
        // 257 to byte keeps the low eight bits: 257 - 256 = 1.
        assertEquals(new Byte((byte) 1), ConversionUtils.coerce(new Long(257), Byte.class));
        assertEquals(new Double(5), ConversionUtils.coerce(new Integer(5), Double.class));
        // 12.7 to BigInteger drops the fraction, giving 12.
        assertEquals(new BigInteger("12"), ConversionUtils.coerce(new BigDecimal("12.7"), BigInteger.class));
        assertEquals(new BigDecimal("2.5"), ConversionUtils.coerceToBigDecimal(new Double(2.5), ConversionUtils.getObjectType(new Double(2.5))));
        // 'a' is 97 as a number, and 65 converted back to a char is 'A'.
        assertEquals(new Long(97), ConversionUtils.coerce(new Character('a'), Long.class));
        assertEquals(new Character('A'), ConversionUtils.coerce(new Long(65), char.class));
        assertEquals(new Long(42), ConversionUtils.coerce("42", Long.class));
        assertEquals("42", ConversionUtils.coerce(new Long(42), String.class));
    }
}
