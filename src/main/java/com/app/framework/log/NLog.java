package com.app.framework.log;

import android.util.Log;

/**
 * The app's log, written to android.util.Log.
 */
public class NLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Formats only when args are given, so a message holding '%' logs as it is.
     */
    public static void e(String tag, String format, Object... args) {
        Log.e(tag, args.length == 0 ? String.valueOf(format) : String.format(format, args));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable t) {
        Log.e("NLog", Log.getStackTraceString(t));
    }
}
