package javelin.jsp.el;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

class UpdateConversionUtils {

    private static final HashMap converters;
    private static final String EMPTY_STRING = "";

    private UpdateConversionUtils() {
    }

    interface TypeConverter {

        Object convertToObject(String value);
    }

    static class TypeConversionException extends RuntimeException {

        TypeConversionException(String msg) {
            super(msg);
        }
    }

    private static Object convertToObject(String value, Class type) {
        TypeConverter converter = (TypeConverter) converters.get(type);
        if (converter == null) {
            String msg = "Could not find a TypeConverter"
                    + " for converting a String to an object of type \""
                    + (type != null ? type.getName() : null)
                    + "\"";
            throw new TypeConversionException(msg);
        }
        return converter.convertToObject(value);
    }

    static {
        converters = new HashMap();

        converters.put(byte.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Byte((byte) 0)
                        : new Byte(value.trim()));
            }
        });

        converters.put(Byte.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, byte.class));
            }
        });

        converters.put(boolean.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null || value.equals(EMPTY_STRING)) {
                    return Boolean.valueOf(false);
                }

                value = value.toLowerCase().trim();

                return ((value.equals("on") || value.equals("true"))
                        ? Boolean.TRUE : Boolean.FALSE);
            }
        });

        converters.put(Boolean.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, boolean.class));
            }
        });

        converters.put(char.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Character('\u0000')
                        : new Character(value.charAt(0)));
            }
        });

        converters.put(Character.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, char.class));
            }
        });

        converters.put(double.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Double(0.0D)
                        : new Double(value.trim()));
            }
        });

        converters.put(Double.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, double.class));
            }
        });

        converters.put(float.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Float(0.0)
                        : new Float(value.trim()));
            }
        });

        converters.put(Float.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, float.class));
            }
        });

        converters.put(int.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Integer(0)
                        : new Integer(value.trim()));
            }
        });

        converters.put(Integer.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, int.class));
            }
        });

        converters.put(long.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Long(0L)
                        : new Long(value.trim()));
            }
        });

        converters.put(Long.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, long.class));
            }
        });

        converters.put(short.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? new Short((short) 0)
                        : new Short(value.trim()));
            }
        });

        converters.put(Short.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : UpdateConversionUtils.convertToObject(value, short.class));
            }
        });

        converters.put(String.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null) {
                    return null;
                }
                return value;
            }
        });

        converters.put(BigDecimal.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : new BigDecimal(value.trim()));
            }
        });

        converters.put(BigInteger.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : new BigInteger(value.trim()));
            }
        });

        converters.put(byte[].class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                return ((value == null || value.equals(EMPTY_STRING)) ? null
                        : value.getBytes());
            }
        });

        converters.put(Byte[].class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null || value.equals(EMPTY_STRING)) {
                    return null;
                } else {
                    byte[] bytes = value.getBytes();
                    Byte[] wBytes = new Byte[bytes.length];
                    for (int i = 0; i < bytes.length; i++) {
                        wBytes[i] = new Byte(bytes[i]);
                    }

                    return wBytes;
                }
            }
        });

        converters.put(java.util.Date.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null || value.equals(EMPTY_STRING)) {
                    return null;
                } else {
                    try {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                        return df.parse(value);
                    } catch (ParseException pe) {
                        String msg = "Caugnt an error converting a String to a "
                                + "DateFormat.SHORT formatted Date";
                        throw new TypeConversionException(msg);
                    }
                }
            }
        });

        converters.put(java.sql.Date.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null || value.equals(EMPTY_STRING)) {
                    return null;
                } else {
                    try {
                        return java.sql.Date.valueOf(value);
                    } catch (Exception e) {
                        String msg = "Caught an error converting a String to "
                                + "a java.sql.Date";
                        throw new TypeConversionException(msg);
                    }
                }
            }
        });

        converters.put(java.sql.Timestamp.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null || value.equals(EMPTY_STRING)) {
                    return null;
                } else {
                    try {
                        return java.sql.Timestamp.valueOf(value);
                    } catch (Exception e) {
                        String msg = "Caught an error converting a String to "
                                + "a java.sql.Timestamp";
                        throw new TypeConversionException(msg);
                    }
                }
            }
        });

        converters.put(java.sql.Time.class, new TypeConverter() {

            @Override
            public Object convertToObject(String value) {
                if (value == null || value.equals(EMPTY_STRING)) {
                    return null;
                } else {
                    try {
                        return java.sql.Time.valueOf(value);
                    } catch (Exception e) {
                        String msg = "Caught an error converting a String to "
                                + "a java.sql.Time";
                        throw new TypeConversionException(msg);
                    }
                }
            }
        });
    }

    static Object convertType(Object value, Class toType) {
        try {
            boolean sourceIsArray = false;
            if (value == null || value instanceof String ||
                (sourceIsArray = (value instanceof String[]))) {

                assert (value == null || value instanceof String || value instanceof String[]);
                if (toType.isArray()) {
                    if (value == null) {
                        return null;
                    }
                    Class compType = toType.getComponentType();
                    String[] strs = null;
                    if (value.getClass().isArray()) {
                        strs = (String[]) value;
                    } else {
                        strs = new String[]{(String) value};
                    }
                    Object tgt = Array.newInstance(compType, strs.length);
                    for (int i = 0; i < strs.length; i++) {
                        Object o = null;
                        try {
                            o = convertToObject(strs[i], compType);
                        } catch (IllegalArgumentException e) {
                            String msg = "Can not set Object types via expressions " +
                                "that are not supported by the set of registered " +
                                "type converters.  Cause: " + e;
                            throw new RuntimeException(msg, e);
                        }
                        Array.set(tgt, i, o);
                    }
                    return tgt;
                }

                if (sourceIsArray) {
                    assert (value instanceof String[]);
                    assert (Array.getLength(value) > 0 &&
                        Array.getLength(value) - 1 >= 0);
                    value = Array.get(value, Array.getLength(value) - 1);
                }

                try {
                    assert (value == null || value instanceof String);
                    return convertToObject((String) value, toType);
                } catch (IllegalArgumentException e) {
                    String msg = "The type \"" + toType.getName()
                            + "\" can not be set through XScript with the "
                            + "update value \"" + value + "\"";
                    throw new RuntimeException(msg, e);
                }
            }
        } catch (Exception e) {
            String msg = "Unable to convert a value of type \"" + (value != null ? value.getClass() : null)
                    + "\" to the array element type of \"" + toType + "\".  Cause: " + e;
            throw new RuntimeException(msg, e);
        }
        return value;
    }
}
