package javelin.jsp.el;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.el.ELException;

/**
 * The type conversion rules of the JSP 2.0 expression language (JSP.2.8). The int type codes are
 * the ELNode.Types constants, as getObjectType gives them for a value.
 */
class ConversionUtils {

    // the Number types N of JSP.2.8.3
    private static final List NUMBER_TYPES = Arrays.asList(new Class[] {
        Byte.class, Short.class, Integer.class, Long.class,
        Float.class, Double.class, BigInteger.class, BigDecimal.class });

    /**
     * Static helpers only; no instances.
     */
    private ConversionUtils() {
    }

    /**
     * Returns the ELNode.Types code of a value: NULL for null, UNDEFINED for any type without a
     * code of its own. Byte and Short share the INTEGER code.
     */
    static int getObjectType(Object o) {
        // null gets its own code before any instanceof test.
        if (o == null)
            return ELNode.Types.NULL;
        if (o instanceof String)
            return ELNode.Types.STRING;
        if (o instanceof Boolean)
            return ELNode.Types.BOOLEAN;
        if (o instanceof Character)
            return ELNode.Types.CHARACTER;
        // Byte and Short report INTEGER, so a code alone cannot tell them from Integer.
        if (o instanceof Integer || o instanceof Short || o instanceof Byte)
            return ELNode.Types.INTEGER;
        if (o instanceof Long)
            return ELNode.Types.LONG;
        if (o instanceof Float)
            return ELNode.Types.FLOAT;
        if (o instanceof Double)
            return ELNode.Types.DOUBLE;
        if (o instanceof BigDecimal)
            return ELNode.Types.BIGDECIMAL;
        if (o instanceof BigInteger)
            return ELNode.Types.BIGINTEGER;
        // Other Number subclasses, e.g. AtomicLong, also get UNDEFINED.
        return ELNode.Types.UNDEFINED;
    }

    static boolean isDouble(int type) {
        return type == ELNode.Types.DOUBLE;
    }

    static boolean isFloat(int type) {
        return type == ELNode.Types.FLOAT;
    }

    static boolean isBigInteger(int type) {
        return type == ELNode.Types.BIGINTEGER;
    }

    static boolean isBigDecimal(int type) {
        return type == ELNode.Types.BIGDECIMAL;
    }

    /**
     * The implicit objects pageScope to initParam are all Maps.
     */
    static boolean isMapType(int type) {
        // This relies on PAGE_SCOPE through INIT_PARAM being consecutive constants; a code put
        // between them would count as a Map.
        return type >= ELNode.Types.PAGE_SCOPE && type <= ELNode.Types.INIT_PARAM;
    }

    /**
     * True for a String holding '.', 'e' or 'E', which arithmetic treats as a Double.
     */
    static boolean containsDotE(String s) {
        // "1.5" and "2e3" match and "12" does not, but so does any word with an e, such as "true".
        return s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0;
    }

    static boolean isFloatString(int type, Object o) {
        // The cast needs o to be a String whenever type is STRING, as getObjectType gives it.
        return type == ELNode.Types.STRING && containsDotE((String) o);
    }

    /**
     * The value of a floating point literal.
     */
    static Double getDouble(String value) throws ELException {
        try {
            // Double.valueOf also accepts surrounding whitespace and a trailing d or f.
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ELException("Illegal floating point literal \"" + value + "\"", e);
        }
    }

    /**
     * The value of an integer literal, which is a Long; an l or L suffix is allowed.
     */
    static Long getInteger(String value) throws ELException {
        String digits = value;
        // Only one suffix letter is removed: "42L" gives 42, while "42LL" fails.
        if (digits.endsWith("l") || digits.endsWith("L"))
            digits = digits.substring(0, digits.length() - 1);
        try {
            // A value beyond the long range, e.g. "9223372036854775808", fails instead of
            // widening; the message shows the text with its suffix.
            return Long.valueOf(digits);
        } catch (NumberFormatException e) {
            throw new ELException("Illegal integer literal \"" + value + "\"", e);
        }
    }

    /**
     * Coerces a value to the given type, primitive types included (JSP.2.8.1).
     */
    static Object coerce(Object o, Class type) throws ELException {
        // Primitive targets are boxed first, so int.class and Integer.class convert alike.
        type = boxed(type);
        if (type == String.class)
            return coerceToString(getObjectType(o), o);
        if (NUMBER_TYPES.contains(type))
            return coerceToNumber(o, type);
        if (type == Character.class)
            return coerceToCharacter(o);
        if (type == Boolean.class)
            return coerceToBoolean(o);
        // Any other target, Object.class included, goes through coerceToObject, where an instance
        // of the type is kept as it is.
        return coerceToObject(o, type);
    }

    /**
     * JSP.2.8.2: null gives "", anything else its toString().
     */
    static String coerceToString(int type, Object o) throws ELException {
        if (o == null)
            return "";
        if (o instanceof String)
            return (String) o;
        try {
            // A toString that throws a RuntimeException becomes an ELException with it as the
            // cause.
            return o.toString();
        } catch (RuntimeException e) {
            throw new ELException("Cannot coerce an object of type "
                                  + o.getClass().getName() + " to a String", e);
        }
    }

    static Boolean coerceToBoolean(int type, Object o) throws ELException {
        return coerceToBoolean(o);
    }

    /**
     * JSP.2.8.5: null and "" give false, a String gives Boolean.valueOf, other non-Booleans fail.
     */
    static Boolean coerceToBoolean(Object o) throws ELException {
        if (o == null || "".equals(o))
            return Boolean.FALSE;
        if (o instanceof Boolean)
            return (Boolean) o;
        // Boolean.valueOf ignores case and gives false for anything but "true", so "yes" gives
        // false without an error.
        if (o instanceof String)
            return Boolean.valueOf((String) o);
        throw new ELException("Cannot coerce an object of type "
                              + o.getClass().getName() + " to a Boolean");
    }

    static int coerceToInt(Object o, int type) throws ELException {
        // Narrowing is silent: a Long 4294967297 gives 1.
        return coerceToNumber(o, Integer.class).intValue();
    }

    static long coerceToLong(Object o, int type) throws ELException {
        return coerceToNumber(o, Long.class).longValue();
    }

    static double coerceToDouble(Object o, int type) throws ELException {
        return coerceToNumber(o, Double.class).doubleValue();
    }

    static BigInteger coerceToBigInteger(Object o, int type) throws ELException {
        return (BigInteger) coerceToNumber(o, BigInteger.class);
    }

    static BigDecimal coerceToBigDecimal(Object o, int type) throws ELException {
        return (BigDecimal) coerceToNumber(o, BigDecimal.class);
    }

    /**
     * JSP.2.8.3: null and "" give 0, a Character counts as its short value, a Boolean fails, a
     * Number is widened or narrowed quietly and a String is parsed by the target type.
     */
    static Number coerceToNumber(Object o, Class type) throws ELException {
        try {
            // The zero is converted to the target type, e.g. a BigDecimal 0.
            if (o == null || "".equals(o))
                return convertNumber(new Long(0), type);
            // A char above 32767 turns negative here: char 65535 gives -1.
            if (o instanceof Character)
                return convertNumber(new Short((short) ((Character) o).charValue()), type);
            if (o instanceof Number)
                return convertNumber((Number) o, type);
            // A String is parsed for the target type itself, so "1.5" to Long fails rather than
            // being truncated.
            if (o instanceof String)
                return parseNumber((String) o, type);
        } catch (NumberFormatException e) {
            throw new ELException("Cannot coerce \"" + o + "\" to " + type.getName(), e);
        }
        // Reached for a Boolean and for any other object that is not a Number, String or
        // Character.
        throw new ELException("Cannot coerce an object of type "
                              + o.getClass().getName() + " to " + type.getName());
    }

    private static Number convertNumber(Number n, Class type) throws ELException {
        // A value already of the target class is returned as is.
        if (type.isInstance(n))
            return n;
        // Narrowing follows Java's primitive casts without error: 4294967297 to Integer gives 1,
        // and a Double 1e10 to Integer gives 2147483647.
        if (type == Long.class)
            return new Long(n.longValue());
        if (type == Integer.class)
            return new Integer(n.intValue());
        if (type == Short.class)
            return new Short(n.shortValue());
        if (type == Byte.class)
            return new Byte(n.byteValue());
        if (type == Double.class)
            return new Double(n.doubleValue());
        if (type == Float.class)
            return new Float(n.floatValue());
        if (type == BigDecimal.class) {
            if (n instanceof BigInteger)
                return new BigDecimal((BigInteger) n);
            // The value goes through the double, which shows a Float's binary error: 0.1f gives
            // 0.10000000149011612.
            if (n instanceof Double || n instanceof Float)
                return BigDecimal.valueOf(n.doubleValue());
            // Other numbers go through longValue, so a Number subclass outside these types loses
            // any fraction.
            return BigDecimal.valueOf(n.longValue());
        }
        if (type == BigInteger.class) {
            if (n instanceof BigDecimal)
                return ((BigDecimal) n).toBigInteger();
            // The fraction is dropped toward zero, so -2.7 gives -2; NaN or an infinity throws
            // NumberFormatException, which coerceToNumber turns into an ELException.
            if (n instanceof Double || n instanceof Float)
                return BigDecimal.valueOf(n.doubleValue()).toBigInteger();
            return BigInteger.valueOf(n.longValue());
        }
        throw new ELException("Cannot coerce a number to " + type.getName());
    }

    private static Number parseNumber(String s, Class type) throws ELException {
        // For the integer types the string must fit exactly: whitespace, a fraction or an
        // out-of-range value such as "300" to Byte throws NumberFormatException.
        if (type == Long.class)
            return Long.valueOf(s);
        if (type == Integer.class)
            return Integer.valueOf(s);
        if (type == Short.class)
            return Short.valueOf(s);
        if (type == Byte.class)
            return Byte.valueOf(s);
        if (type == Double.class)
            return Double.valueOf(s);
        if (type == Float.class)
            return Float.valueOf(s);
        if (type == BigDecimal.class)
            return new BigDecimal(s);
        if (type == BigInteger.class)
            return new BigInteger(s);
        throw new ELException("Cannot coerce \"" + s + "\" to " + type.getName());
    }

    /**
     * JSP.2.8.4: null and "" give (char)0, a Number counts through its short value, a String gives
     * its first character.
     */
    private static Character coerceToCharacter(Object o) throws ELException {
        if (o == null || "".equals(o))
            return new Character((char) 0);
        if (o instanceof Character)
            return (Character) o;
        // The conversion goes through Short, so 65 and a Double 65.9 both give 'A'.
        if (o instanceof Number)
            return new Character((char) coerceToNumber(o, Short.class).shortValue());
        // Only the first character is kept, so "abc" gives 'a'; "" was already handled above.
        if (o instanceof String)
            return new Character(((String) o).charAt(0));
        throw new ELException("Cannot coerce an object of type "
                              + o.getClass().getName() + " to a Character");
    }

    /**
     * JSP.2.8.6: null stays null, an assignable value is kept, a String goes through the type's
     * PropertyEditor, where "" gives null if there is no editor or the editor refuses it.
     */
    private static Object coerceToObject(Object o, Class type) throws ELException {
        // isInstance covers subclasses and interfaces, so no conversion is tried for them.
        if (o == null || type.isInstance(o))
            return o;
        if (o instanceof String) {
            String s = (String) o;
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (editor == null) {
                if ("".equals(s))
                    return null;
                throw new ELException("Cannot coerce \"" + s + "\" to " + type.getName()
                                      + ": no PropertyEditor");
            }
            try {
                // setAsText and getValue share state on one editor instance, so they are called
                // back to back.
                editor.setAsText(s);
                return editor.getValue();
            } catch (RuntimeException e) {
                // A RuntimeException from the editor is excused only for "", which then gives null
                // just as when there is no editor.
                if ("".equals(s))
                    return null;
                throw new ELException("Cannot coerce \"" + s + "\" to " + type.getName(), e);
            }
        }
        throw new ELException("Cannot coerce an object of type "
                              + o.getClass().getName() + " to " + type.getName());
    }

    private static Class boxed(Class type) {
        if (!type.isPrimitive())
            return type;
        if (type == boolean.class)
            return Boolean.class;
        if (type == char.class)
            return Character.class;
        if (type == byte.class)
            return Byte.class;
        if (type == short.class)
            return Short.class;
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == float.class)
            return Float.class;
        return Double.class;
    }
}
