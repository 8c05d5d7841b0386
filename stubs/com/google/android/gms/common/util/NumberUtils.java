// Stand-in for Google Play services' common.util.NumberUtils. Not the real library.
package com.google.android.gms.common.util;

public final class NumberUtils {

    private NumberUtils() {
    }

    // true when the text reads as a decimal number
    public static boolean isNumeric(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
