/*
 * Null-tolerant string checks and conversions: isBlank is the base test, and isNonBlank and
 * preferNull are built on it, so all three share one definition of blank.
 */
package com.alrarix.tools.utils;

import com.google.common.base.Strings;

/**
 * Tests and conversions of possibly null or blank strings. Blank means null, empty or whitespace.
 */
public final class StringUtil {

    /**
     * The platform line separator, read once when the class loads.
     */
    public static final String NEWLINE = System.lineSeparator();

    private StringUtil() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNonBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Returns "" for null, else s unchanged.
     */
    public static String safeBlank(String s) {
        return Strings.nullToEmpty(s);
    }

    /**
     * Returns null for a blank s, else s unchanged.
     */
    public static String preferNull(String s) {
        // A whitespace-only string such as "  " also maps to null here, whereas safeBlank changes
        // only null.
        return isBlank(s) ? null : s;
    }
}
