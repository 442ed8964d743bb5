/*
 * Converts loosely typed values to a requested class. convert returns the value as is when it
 * already is an instance; otherwise it maps primitive classes to wrappers, parses strings for
 * numeric targets through parseNumber, and sends other values to the toX helpers or
 * String.valueOf. It gives null for unsupported targets, and convertOrDefault puts a default in
 * place of that null. The toX helpers accept numbers, Booleans as 1 or 0 and Characters as their
 * code. They give 0 for any other type or an unparseable string.
 */
package utils;

public class ValueConverter {

    public static <T> T convert(Object value, Class<T> clazz) {
        // Null input gives null even for a primitive class; convertOrDefault then supplies its
        // default.
        if (value == null) return null;
        try {
            // Class.cast succeeds only for an instance of clazz, and for a primitive class it
            // always throws, so every non-null request for int.class and the like reaches the
            // catch. A null clazz throws NullPointerException here and ends in null.
            return clazz.cast(value);
        } catch (NullPointerException npe) {
            // Do nothing
        } catch (ClassCastException cce) {
            // Map primitive types to their wrapper classes
            if (clazz == float.class) {
                // char.class, boolean.class and byte.class have no mapping, so they end in the
                // last branch and give null.
                clazz = (Class<T>) Float.class;
            } else if (clazz == double.class) {
                clazz = (Class<T>) Double.class;
            } else if (clazz == short.class) {
                clazz = (Class<T>) Short.class;
            } else if (clazz == int.class) {
                clazz = (Class<T>) Integer.class;
            } else if (clazz == long.class) {
                clazz = (Class<T>) Long.class;
            }

            // Strings for numeric targets are parsed as a long first, then as a double, so
            // integral targets read whole numbers exactly and cut fractions: "2.9" to Integer
            // gives 2. A string that parses as no number lets the NumberFormatException leave
            // this method; other targets skip the parse.
            if (value instanceof String && Number.class.isAssignableFrom(clazz)) {
                Number number = parseNumber(String.valueOf(value));
                if (number != null) {
                    if (clazz == Float.class) {
                        return clazz.cast(number.floatValue());
                    } else if (clazz == Double.class) {
                        return clazz.cast(number.doubleValue());
                    } else if (clazz == Short.class) {
                        // Narrowing keeps the low 16 bits: "70000" parses to Long 70000 and
                        // becomes Short 4464.
                        return clazz.cast(number.shortValue());
                    } else if (clazz == Integer.class) {
                        return clazz.cast(number.intValue());
                    } else if (clazz == Long.class) {
                        return clazz.cast(number.longValue());
                    }
                }
            }

            // Non-string values go to the helpers. 3.7 to Integer gives 3, and true to Long gives
            // 1. A Byte gives 0 because no helper branch matches it.
            if (clazz == Float.class) {
                return clazz.cast(toFloat(value));
            } else if (clazz == Double.class) {
                return clazz.cast(toDouble(value));
            } else if (clazz == Short.class) {
                return clazz.cast(toShort(value));
            } else if (clazz == Integer.class) {
                return clazz.cast(toInt(value));
            } else if (clazz == Long.class) {
                return clazz.cast(toLong(value));
            } else if (clazz == String.class) {
                // Any non-null value becomes its toString result, e.g. Integer 5 becomes "5".
                return clazz.cast(String.valueOf(value));
            } else if (clazz == Character.class) {
                // Characters are not converted
            } else {
                // Cannot convert
                DebugLog.logWarning(DebugLog.getCallerTag(), "test... " + clazz + " : " + value);
            }

        }
        return null;
    }

    /**
     * defaultValue is only used when conversion gives null, and must then be an instance of clazz
     * (of its wrapper class when clazz is primitive).
     */
    public static <T> T convertOrDefault(Object value, Class<T> clazz, Object defaultValue) {
        // A NumberFormatException from convert is not caught here, so an unparseable string with a
        // numeric target throws instead of falling back to the default.
        Object obtainedValue = convert(value, clazz);
        if (obtainedValue == null) {
            // The cast is unchecked, so a default of the wrong type fails only where the caller
            // uses the result.
            return (T) defaultValue;
        }
        return (T)obtainedValue;
    }

    /**
     * Long values above 2^53 lose precision, e.g. 9007199254740993 becomes 9007199254740992.0.
     * Strings go through Double.valueOf, which reads "1e3" as 1000.0 and also accepts "NaN" and
     * "Infinity".
     */
    public static double toDouble(Object value) {
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Long) {
            return ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) == true ? 1 : 0;
        } else if (value instanceof Character) {
            return ((Character) value).charValue();
        } else if (value instanceof String) {
            String convert = String.valueOf(value);
            try {
                return Double.valueOf(convert);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * A float keeps 24 bits of precision, so Long 16777217 becomes 16777216.0.
     */
    public static float toFloat(Object value) {
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (float) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Long) {
            return ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) == true ? 1 : 0;
        } else if (value instanceof Character) {
            return ((Character) value).charValue();
        } else if (value instanceof String) {
            String convert = String.valueOf(value);
            try {
                return Float.valueOf(convert);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Floating values truncate toward zero (-2.9 gives -2) and saturate outside the int range
     * (1e10 gives 2147483647). A Long keeps only its low 32 bits (4294967297 gives 1). A string
     * must be a whole decimal number, so "3.5" prints a stack trace and gives 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Float) {
            return (int) ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (int) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Long) {
            return (int) ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) == true ? 1 : 0;
        } else if (value instanceof Character) {
            return ((Character) value).charValue();
        } else if (value instanceof String) {
            String convert = String.valueOf(value);
            try {
                return Integer.valueOf(convert);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same rules as toInt with the 64-bit range: 2.9 gives 2, and "3.5" gives 0.
     */
    public static long toLong(Object value) {
        if (value instanceof Float) {
            return (long) ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (long) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Long) {
            return ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) == true ? 1 : 0;
        } else if (value instanceof Character) {
            return ((Character) value).charValue();
        } else if (value instanceof String) {
            String convert = String.valueOf(value);
            try {
                return Long.valueOf(convert);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Values are narrowed to the low 16 bits, so 40000 gives -25536. A float or double is first
     * cut to int, so 1e10 becomes 2147483647 and then -1. The string "40000" is outside Short's
     * range and gives 0.
     */
    public static short toShort(Object value) {
        if (value instanceof Float) {
            return (short) ((Float) value).floatValue();
        } else if (value instanceof Double) {
            return (short) ((Double) value).doubleValue();
        } else if (value instanceof Short) {
            return (short) value;
        } else if (value instanceof Integer) {
            return (short) ((Integer) value).intValue();
        } else if (value instanceof Long) {
            return (short) ((Long) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) == true ? (short) 1 : 0;
        } else if (value instanceof Character) {
            return (short) ((Character) value).charValue();
        } else if (value instanceof String) {
            String convert = String.valueOf(value);
            try {
                return Short.valueOf(convert);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return 0;

    }



    // Tries long, double, int and long in turn; rethrows if none of them parses.
    private static Number parseNumber(String number) {
        try {
            // "42" returns Long 42 and "2.9" returns Double 2.9. "abc" fails every step, and the
            // last NumberFormatException is rethrown to convert's caller.
            return Long.parseLong(number);
        } catch (NumberFormatException nfeF) {
            try {
                return Double.parseDouble(number);
            } catch (NumberFormatException nfeD) {
                try {
                    return Integer.parseInt(number);
                } catch (NumberFormatException nfeI) {
                    try {
                        return Long.parseLong(number);
                    } catch (NumberFormatException nfeL) {
                        throw nfeL;
                    }
                }
            }
        }
    }
}
