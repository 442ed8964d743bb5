/*
 * Holds one event's settings. The Map constructor builds it from a loosely typed map, and it
 * travels between Android components as a Parcelable. The Map constructor reads each key through
 * convertOrDefault, which calls convert and uses a default when convert gives null. convert relies
 * on parseNumber and the toX helpers to turn strings and other number types into the wanted type.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel carries no field names. The static helpers keep no state.
 */
package com.taldarel.mcpeaddons.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

import utils.DebugLog;

public class EventData implements Parcelable {
    public boolean enabled;
    public String eventCode, title, description, link, prize;
    /**
     * Both fall back to 0 in the Map constructor when the key is missing or its value cannot be
     * converted.
     */
    public int from, to;
    /**
     * Raw list whose elements must be values Parcel.writeList can encode, because writeToParcel
     * writes the list as it stands.
     */
    public List howTo;
    public List terms;
    public String endDescription, endSubDescription, endRankedOn, endNotRanked, endNotJoined;

    /**
     * Reads enabled, the five strings, from and to, howTo and terms, then the five end* strings,
     * in the order writeToParcel writes them.
     */
    protected EventData(Parcel in) {
        enabled = in.readByte() != 0;
        eventCode = in.readString();
        title = in.readString();
        description = in.readString();
        link = in.readString();
        prize = in.readString();
        from = in.readInt();
        to = in.readInt();
        howTo = in.readArrayList(EventData.class.getClassLoader());
        terms = in.readArrayList(EventData.class.getClassLoader());
        endDescription = in.readString();
        endSubDescription = in.readString();
        endRankedOn = in.readString();
        endNotRanked = in.readString();
        endNotJoined = in.readString();
    }

    /**
     * Parcelable requires this field: Android calls createFromParcel to rebuild an EventData and
     * newArray to make a typed array.
     */
    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };


    // Casts the value to the given type, converting numbers and strings when a direct cast fails.
    public static <T> T convert(Object value, Class<T> type) {
        // A null result here makes convertOrDefault use its default.
        if (value == null) {
            return null;
        }

        try {
            return type.cast(value);
        }catch (NullPointerException exception) {
            return null;
        }catch (ClassCastException exception) {
            // Class.cast on a primitive class such as int.class fails for every non-null value, so
            // primitive targets always land here. They are swapped for their wrapper class, and
            // the result comes back boxed.
            if (type == float.class)type = (Class<T>)Float.class;
            else if (type == double.class)type = (Class<T>)Double.class;
            else if (type == short.class)type = (Class<T>)Short.class;
            else if (type == int.class)type = (Class<T>)Integer.class;
            else if (type == long.class)type = (Class<T>)Long.class;

            // If no parser accepts the string, parseNumber gives null and the conversions below
            // apply, so a non-numeric string falls back to the default.
            if (value instanceof String) {
                // "12.7" parses as a Double, so Integer.class gives 12 because intValue truncates.
                Number number = parseNumber(String.valueOf(value));
                if (number != null) {
                    if (type == Float.class) return type.cast(number.floatValue());
                    else if (type == Double.class) return type.cast(number.doubleValue());
                    else if (type == Short.class) return type.cast(number.shortValue());
                    else if (type == Integer.class) return type.cast(number.intValue());
                    else if (type == Long.class) return type.cast(number.longValue());
                }
            }

            // Handles non-string values, and strings that parseNumber rejects. For example, a
            // Double 3.9 with Integer.class goes through toInt and gives 3, and a Long 5 with
            // String.class gives "5".
            if (type == Float.class) return type.cast(toFloat(value));
            else if (type == Double.class) return type.cast(toDouble(value));
            else if (type == Short.class) return type.cast(toShort(value));
            else if (type == Integer.class) return type.cast(toInt(value));
            else if (type == Long.class) return type.cast(toLong(value));
            else if (type == String.class) return type.cast(String.valueOf(value));
            else if (type == Character.class) return null;
            else {
                // Reached for targets with no conversion, such as Boolean or List, when the value
                // is of another type. The warning is logged and null is returned.
                DebugLog.logWarning(DebugLog.getCallerTag(), "test... "+type+" : "+value);
            }
        }

        return null;
    }

    /**
     * def is cast to type, so it must be null or an instance of type, or else a ClassCastException
     * follows. For the int fields, the literal 0 is boxed to an Integer and then unboxed on
     * assignment.
     */
    public static <T> T convertOrDefault(Object value, Class<T> type, Object def) {
        T result = convert(value, type);
        return result == null ? type.cast(def) : result;
    }

    /**
     * Widens any boxed number, maps a Boolean to 1 or 0 and a Character to its code ('A' gives
     * 65), and parses a String. Null, other types and unparseable strings give 0; an unparseable
     * string also prints its stack trace.
     */
    public static double toDouble(Object value) {
        if (value instanceof Float) return (Float)value;
        else if (value instanceof Double) return (Double)value;
        else if (value instanceof Short) return (Short) value;
        else if (value instanceof Integer) return (Integer) value;
        else if (value instanceof Long) return (Long) value;
        else if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        else if (value instanceof Character) return (Character) value;
        else if (value instanceof String) {
            String text = String.valueOf(value);
            try {
                return Double.valueOf(text);
            }catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return 0;
    }

    public static float toFloat(Object value) {
        if (value instanceof Float) return (Float)value;
        else if (value instanceof Double) return (float)(double) (Double)value;
        else if (value instanceof Short) return (Short) value;
        else if (value instanceof Integer) return (Integer) value;
        else if (value instanceof Long) return (Long) value;
        else if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        else if (value instanceof Character) return (Character) value;
        else if (value instanceof String) {
            String text = String.valueOf(value);
            try {
                return Float.valueOf(text);
            }catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Floating values truncate toward zero (-2.7 gives -2), and a Long keeps only its low 32 bits.
     * Strings go through Integer.valueOf, so "12.7" gives 0 here, while convert gives 12 for it.
     */
    public static int toInt(Object value) {
        if (value instanceof Float) return (int)(float) (Float)value;
        else if (value instanceof Double) return (int)(double) (Double)value;
        else if (value instanceof Short) return (Short) value;
        else if (value instanceof Integer) return (Integer) value;
        else if (value instanceof Long) return (int)(long) (Long)value;
        else if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        else if (value instanceof Character) return (Character) value;
        else if (value instanceof String) {
            String text = String.valueOf(value);
            try {
                return Integer.valueOf(text);
            }catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same rules as toInt, widened to long, with strings parsed by Long.valueOf.
     */
    public static long toLong(Object value) {
        if (value instanceof Float) return (long)(float) (Float)value;
        else if (value instanceof Double) return (long)(double) (Double)value;
        else if (value instanceof Short) return (Short) value;
        else if (value instanceof Integer) return (Integer) value;
        else if (value instanceof Long) return (Long) value;
        else if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        else if (value instanceof Character) return (Character) value;
        else if (value instanceof String) {
            String text = String.valueOf(value);
            try {
                return Long.valueOf(text);
            }catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Every narrowing keeps only the low 16 bits. For example, Integer 70000 gives 4464 (70000
     * minus 65536).
     */
    public static short toShort(Object value) {
        if (value instanceof Float) return (short)(float) (Float)value;
        else if (value instanceof Double) return (short)(double) (Double)value;
        else if (value instanceof Short) return (Short) value;
        else if (value instanceof Integer) return (short)(int)(Integer) value;
        else if (value instanceof Long) return (short)(long) (Long)value;
        else if (value instanceof Boolean) return (short)((Boolean) value ? 1 : 0);
        else if (value instanceof Character) return (short)(char)(Character) value;
        else if (value instanceof String) {
            String text = String.valueOf(value);
            try {
                return Short.valueOf(text);
            }catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return 0;
    }

    // Tries double, int and long in turn; gives null if none of them parses.
    private static Number parseNumber(String text) {
        // Double.parseDouble accepts nearly every numeric string, so the result is usually a
        // Double, which holds every int exactly. For example, "1700000001" stays 1700000001.
        Number number;
        try {
            number = Double.parseDouble(text);
        }catch (NumberFormatException e1) {
            try {
                // Tried only after Double.parseDouble has failed, and Long.parseLong only after
                // this one fails too.
                number = Integer.parseInt(text);
            }catch (NumberFormatException e2) {
                try {
                    number = Long.parseLong(text);
                }catch (NumberFormatException e3) {
                    number = null;
                }
            }
        }
        return number;

    }

    /**
     * map must not be null. Missing or unconvertible values leave the fields false, null or 0; a
     * number under a string key such as event_code becomes its text, since convert falls back to
     * String.valueOf.
     */
    public EventData(Map map) {
        // Only a real Boolean sets this. A number or a string such as "true" leaves it false.
        enabled = EventData.convertOrDefault(map.get("enabled"), Boolean.class, false);
        eventCode = EventData.convertOrDefault(map.get("event_code"), String.class, null);
        title = EventData.convertOrDefault(map.get("title"), String.class, null);
        description = EventData.convertOrDefault(map.get("description"), String.class, null);
        link = EventData.convertOrDefault(map.get("link"), String.class, null);
        prize = EventData.convertOrDefault(map.get("prize"), String.class, null);
        from = EventData.convertOrDefault(map.get("from"), Integer.class, 0);
        to = EventData.convertOrDefault(map.get("to"), Integer.class, 0);
        // A value that is not a List makes convert log a warning and give null, so howTo or terms
        // stays null.
        howTo = EventData.convertOrDefault(map.get("howto"), List.class, null);
        terms = EventData.convertOrDefault(map.get("terms"), List.class, null);

        endDescription = EventData.convertOrDefault(map.get("end_description"), String.class, null);
        endSubDescription = EventData.convertOrDefault(map.get("end_sub_description"), String.class, null);
        endRankedOn = EventData.convertOrDefault(map.get("end_ranked_on"), String.class, null);
        endNotRanked = EventData.convertOrDefault(map.get("end_not_ranked"), String.class, null);
        endNotJoined = EventData.convertOrDefault(map.get("end_not_joined"), String.class, null);
    }


    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as one byte; the Parcel constructor turns any non-zero byte back into true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(eventCode);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(link);
        dest.writeString(prize);
        dest.writeInt(from);
        dest.writeInt(to);
        // Each element is written with Parcel's generic value encoding. A null list is read back
        // as null by readArrayList.
        dest.writeList(howTo);
        dest.writeList(terms);
        dest.writeString(endDescription);
        dest.writeString(endSubDescription);
        dest.writeString(endRankedOn);
        dest.writeString(endNotRanked);
        dest.writeString(endNotJoined);
    }
}
