package com.branovik.base.util;

public final class StringUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings such as " " count as not empty.
        return str == null || str.isEmpty();
    }
}
