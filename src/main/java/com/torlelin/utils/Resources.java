package com.torlelin.utils;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Resources {
    private static Logger _log = Logger.getLogger(Resources.class);
    private static Properties properties = null;

    /**
     * Loads the propertyfile if necessary.
     *
     * @return The properties.
     */
    public static synchronized Properties loadProperties() {
        // Loaded once and cached; a failed load leaves an empty Properties in place, which is
        // never reloaded.
        if (null == properties) {
            properties = new Properties();
            try {
                properties.load(
                        Resources.class.getClassLoader()
                                .getResourceAsStream(
                                        "com/torlelin/device/utils/resources.properties"));
            } catch (IOException e) {
                _log.fatal("Unable to load resource file", e);
            }
        }
        return properties;
    }

    /**
     * Gets a resource string.
     *
     * @param id
     *            The resource id.
     * @param args
     *            The arguments that should be used to format the output string.
     * @return The resource string.
     */
    public static String getString(String id, Object... args) {
    	assert !id.isEmpty();
        String result= formatString(getProperty(id), args);
        assert hasText(result);
        return result;
    }

    // Resolves ${key} references to other properties.
    private static String getProperty(String key) {
    	String result = loadProperties().getProperty(key);
		if (result == null)
			return null;
		int begin = 0, end = 0;
		begin = result.indexOf("${", begin);
		end = result.indexOf('}', end);
		// Stops at the first "}" that comes before a "${", leaving later references unresolved.
		while (begin != -1 && end != -1 && begin < end) {
			String newKey = result.substring(begin, end + 1);
			String newResult = getProperty(result.substring(begin + 2, end));
			if (newResult == null)
				newResult = newKey;
			result = result.replace(newKey, newResult);
			int next = begin + newResult.length();
			begin = result.indexOf("${", next);
			end = result.indexOf('}', next);
		}
		return result;
    }

    /**
     * Formats a string.
     *
     * @param id
     *            The format string.
     * @param args
     *            The arguments.
     * @return The formatted string.
     */
    private static String formatString(String id, Object... args) {
        // With no arguments the text is returned as is, so a literal "%" does not need escaping.
        if (null == args || args.length == 0) {
            return id;
        }
        return String.format(id, args);
    }

    /**
     * Get a string array.
     * 
     * @param id The id of the string array.
     * @return The string array.
     */
    public static String[] getStringArray(String id) {
    	assert !id.isEmpty();
        String result = loadProperties().getProperty(id);
        assert hasText(result);
        // Values are split on commas with no trimming.
        return result.split(",");
    }

    /**
     * Returns whether given string is neither null nor empty.
     *
     * @param text The text to check.
     * @return True only if given string is not null and not empty, false otherwise.
     */
    public static boolean hasText(String text) {
        return null != text && !text.isEmpty();
    }
}
