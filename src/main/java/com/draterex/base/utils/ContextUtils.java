/*
 * Reads the app's own version name and version code from the package manager. Because the package
 * looked up is this app's own, a NameNotFoundException is rethrown unchecked instead of being
 * returned as a value.
 */
package com.draterex.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ContextUtils {

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context ctx) {
        return packageInfo(ctx).versionName;
    }

    public static int getVersionCode(Context ctx) {
        return packageInfo(ctx).versionCode;
    }
}
