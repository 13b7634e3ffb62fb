/*
 * Reads and writes string values in a private preferences file named after the package. Writes go
 * through apply(), so they reach disk asynchronously, while later reads in the same process
 * already see the new value.
 */
package com.app.framework.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences of the app. Saving null removes the key.
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context ctx) {
        // Every call opens the same file, because its name is the package name.
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String loadPrefString(Context ctx, String key) {
        // A missing key gives null here.
        return loadPrefString(ctx, key, null);
    }

    public static String loadPrefString(Context ctx, String key, String defaultValue) {
        return prefs(ctx).getString(key, defaultValue);
    }

    public static void savePrefString(Context ctx, String key, String value) {
        if (value == null) {
            prefs(ctx).edit().remove(key).apply();
        } else {
            prefs(ctx).edit().putString(key, value).apply();
        }
    }
}
