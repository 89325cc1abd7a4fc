/*
 * Wraps a string-keyed map of loosely typed command arguments and reads values back as Boolean,
 * String, Integer, Double, Map or List. getValue looks up a key, then castTo picks a converter by
 * the exact requested class. Each converter accepts the native type or parses a String form. Any
 * failure during lookup or conversion turns into the caller's default, and so does a null value
 * when nulls are refused. Instances come only from fromMap or create, and toMap hands out a copy.
 */
package com.torlelin.image.agent.commands;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;

public class ArgumentMap {
    private final static Logger log = Logger.getLogger(ArgumentMap.class);

    /**
     * The map given to fromMap, held without copying, so put writes into the caller's map and
     * fails if that map rejects changes.
     */
    private final Map<String, Object> entries;

    private ArgumentMap(Map<String, Object> entries) {
        this.entries = entries;
    }

    public ArgumentMap put(String key, Object object) {
        entries.put(key, object);
        return this;
    }

    /**
     * Returns defaultValue when the key is absent or conversion fails, and returns null only when
     * the stored value is null and allowNull is true. Example: {"n": "4.7"} read as Integer.class
     * gives 4, while {"n": "abc"} gives the default.
     */
    public <T> T getValue(String propertyName, T defaultValue, Class<T> valueClass, boolean allowNull) {
        try {
            if (!entries.containsKey(propertyName))
                return defaultValue;

            Object o = entries.get(propertyName);

            // A null value with allowNull false throws here, so the catch below returns the
            // default instead of null.
            if (o == null) {
                if (allowNull)
                    return null;
                else
                    throw new NullPointerException("Cannot cast null to " + valueClass.getName());
            }

            return castTo(o, valueClass);

        } catch (Throwable e) {
            // Catching Throwable keeps any converter exception, such as a NumberFormatException or
            // a JSON parse error, from reaching the caller; it is only logged at trace level.
            log.trace("Casting to requested type failed. Will return default value.", e);
            return defaultValue;
        }
    }

    /**
     * Dispatch compares class identity, so only these six exact classes work; a primitive class
     * such as int.class reaches the unsupported branch and, through getValue, yields the default.
     */
    private <T> T castTo(@NotNull Object o, Class<T> valueClazz) {

        if (valueClazz == Boolean.class) {
            return castToBoolean(o);

        } else if (valueClazz == String.class) {
            return (T) o.toString();

        } else if (valueClazz == Integer.class) {
            return castToInteger(o);

        } else if (valueClazz == Double.class) {
            return castToDouble(o);

        } else if (valueClazz == Map.class) {
            return castToMap(o);

        } else if (valueClazz == List.class) {
            return castToList(o);

        } else {
            throw new UnsupportedOperationException("No idea how to cast to this type: " + valueClazz.getName() + ".\n" +
                    "Supported types: Boolean, String, Integer, Double, List and Map.");
        }
    }

    private <T> T castToBoolean(Object o) {
        if (o.getClass() == Boolean.class) {
            return (T) o;
        }
        if (o.getClass() == String.class) {
            // Strings match "true"/"yes" or "false"/"no" ignoring case, so "YES" gives TRUE; any
            // other string, or any type other than Boolean or String, throws.
            if ("true".equalsIgnoreCase(o.toString()) || "yes".equalsIgnoreCase(o.toString())) {
                return (T) Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(o.toString()) || "no".equalsIgnoreCase(o.toString())) {
                return (T) Boolean.FALSE;
            } else {
                throw new IllegalArgumentException("Failed to cast String value: \"" + o + "\" to Boolean");
            }
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + o.getClass().getName() + "\" to Boolean");
        }
    }

    private <T> T castToInteger(Object o) {
        if (o.getClass() == Integer.class) {
            return (T) o;
        }
        if (o.getClass() == String.class) {
            // The string is parsed as a double and truncated toward zero, so "3.9" gives 3, "-2.5"
            // gives -2 and "1e2" gives 100.
            return (T) new Integer(new Double(o.toString()).intValue());
        }
        // Other numbers are narrowed with intValue, so a Double 7.8 becomes 7.
        if (Number.class.isAssignableFrom(o.getClass())) {
            return (T) new Integer(((Number) o).intValue());
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + o.getClass().getName() + "\" to Integer");
        }

    }

    private <T> T castToDouble(Object o) {
        if (o.getClass() == Double.class) {
            return (T) o;
        }
        if (o.getClass() == String.class) {
            // Double.valueOf accepts forms such as "1e3" (1000.0); invalid text throws, and
            // getValue then returns the default.
            return (T) Double.valueOf(o.toString());
        }
        if (Number.class.isAssignableFrom(o.getClass())) {
            return (T) new Double(((Number) o).doubleValue());
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + o.getClass().getName() + "\" to Double");
        }

    }

    private <T> T castToMap(Object o) {
        if (Map.class.isAssignableFrom(o.getClass())) {
            return (T) o;
        }
        if (o.getClass() == String.class) {
            // A String is parsed as JSON with Gson, so text such as {"a":1} becomes a Map.
            return (T) new Gson().fromJson(o.toString(), Map.class);
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + o.getClass().getName() + "\" to Map");
        }
    }

    private <T> T castToList(Object o) {
        if (List.class.isAssignableFrom(o.getClass()))
            return (T) o;

        if (o.getClass() == String.class) {
            // Lists take the same JSON route, so text such as [1,2] becomes a List.
            return (T) new Gson().fromJson(o.toString(), List.class);
        } else {
            throw new IllegalArgumentException("Cannot cast value of class: \"" + o.getClass().getName() + "\" to List");
        }
    }

    public static ArgumentMap fromMap(Map<String, Object> map) {
        return new ArgumentMap(map);
    }

    public Boolean getBoolean(String propName) {
        // Missing, null and unparseable values all read as false, because the default is false and
        // nulls are refused.
        return getValue(propName, false, Boolean.class, false);
    }

    public static ArgumentMap create() {
        return ArgumentMap.fromMap(new HashMap<>());
    }

    public Map<String, Object> toMap() {
        // Shallow copy: changes to the returned map do not affect this instance, but the value
        // objects are shared.
        return new HashMap<>(entries);
    }
}
