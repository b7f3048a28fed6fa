package com.torrotix.commons.util;

/**
 * Small string helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if the string is null or has no characters; whitespace is not empty
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * @return true if the string ends with the suffix, ignoring case; false if either is null
     */
    public static boolean endsWithIgnoreCase(String value, String suffix) {
        if (value == null || suffix == null) {
            return false;
        }
        // A suffix longer than the value makes start negative and the result false; an empty
        // suffix matches every non-null value.
        int start = value.length() - suffix.length();
        return start >= 0 && value.regionMatches(true, start, suffix, 0, suffix.length());
    }

    /**
     * Join the parts with the separator between each two; a null part is written as "null".
     */
    public static String join(String[] parts, String separator) {
        StringBuilder result = new StringBuilder();
        // An empty array gives ""; a null separator is written as "null", like a null part.
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(parts[i]);
        }
        return result.toString();
    }
}
