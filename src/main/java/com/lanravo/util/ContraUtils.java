/*
 * One logging entry point that picks the android.util.Log method from a one-letter level string.
 */
package com.lanravo.util;

import android.util.Log;

public final class ContraUtils {
    private ContraUtils() { }

    /**
     * Logs at level "d", "i" or "e"; any other level logs as verbose.
     */
    public static void log(String tag, String level, String message) {
        // Switching on a String calls hashCode, so a null level throws NullPointerException.
        switch (level) {
            case "d": Log.d(tag, message); break;
            case "i": Log.i(tag, message); break;
            case "e": Log.e(tag, message); break;
            default: Log.v(tag, message);
        }
    }
}
