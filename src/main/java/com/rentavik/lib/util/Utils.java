package com.rentavik.lib.util;

/**
 * Small checks and conversions shared by the adaptors.
 */
public final class Utils {

    private Utils() {
    }

    public static void checkNotNull(Object value, String message) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A null or non-numeric value gives the default.
     */
    public static int getIntValue(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void lowerThreadPriority(Thread thread) {
        thread.setPriority(Thread.MIN_PRIORITY);
    }
}
