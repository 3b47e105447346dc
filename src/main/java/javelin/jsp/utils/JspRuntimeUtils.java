/*
 * Converts a string to the wrapper type given as the target, for use as a property value. A null
 * or empty string gives false, zero or char 0.
 */
package javelin.jsp.utils;

public class JspRuntimeUtils {

	public static Object convertType(String s, Class target) {
		boolean useDefault = s == null || s.length() == 0;
		if (target == Boolean.class) {
			// Any non-empty text other than "true" in some letter case gives false.
			return new Boolean(useDefault ? "false" : s);
		}
		if (target == Byte.class) {
			if (useDefault) {
				return new Byte((byte) 0);
			} else {
				return new Byte(s);
			}
		}
		if (target == Character.class) {
			if (useDefault) {
				return new Character((char) 0);
			} else {
				// Only the first character is used; the rest of the string is ignored.
				return new Character(s.charAt(0));
			}
		}
		if (target == Double.class) {
			if (useDefault) {
				return new Double(0.0d);
			} else {
				// Text that cannot be parsed throws NumberFormatException to the caller.
				return new Double(s);
			}
		}
		if (target == Float.class) {
			if (useDefault) {
				return new Float(0.0f);
			} else {
				return new Float(s);
			}
		}
		if (target == Integer.class) {
			if (useDefault) {
				return new Integer(0);
			} else {
				return new Integer(s);
			}
		}
		if (target == Short.class) {
			if (useDefault) {
				return new Short((short) 0);
			} else {
				return new Short(s);
			}
		}
		if (target == Long.class) {
			if (useDefault) {
				return new Long(0L);
			} else {
				return new Long(s);
			}
		}
		// Any other target, including primitive class objects such as int.class, gets the string
		// back unchanged.
		return s;
	}
}
