/*
 * Null-safe string checks; isNumStr accepts ASCII digits only, so "-1", "1.5", " 1" and full-width
 * digits all fail.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;

@Keep
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * True for a non-empty string of digits only, of any length.
     */
    public static boolean isNumStr(String str) {
        if (isEmpty(str))
            return false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) < '0' || str.charAt(i) > '9')
                return false;
        }
        return true;
    }
}
