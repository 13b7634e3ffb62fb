// Stand-in for the PermissionGen library, which is not served: requests runtime permissions and calls the annotated methods.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    /**
     * Calls the activity's @PermissionSuccess(requestCode) method when every permission is already
     * granted, otherwise requests the missing ones; the answer comes back through
     * onRequestPermissionsResult.
     */
    public static void needPermission(Activity activity, int requestCode, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Unlike PermissionGen, which calls the success method at once below Android 6.0, this
            // stub always calls checkSelfPermission, which exists only from API level 23.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            invoke(activity, requestCode, true);
        } else {
            activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    /**
     * Calls the @PermissionSuccess method when every result is granted, else the @PermissionFail
     * method. An empty result (the request was interrupted) counts as a failure.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // PermissionGen only collects denied entries, so an empty result calls its success method;
        // here it calls the fail method.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
        }
        invoke(activity, requestCode, granted);
    }

    private static void invoke(Activity activity, int requestCode, boolean success) {
        Method method = findMethod(activity.getClass(), requestCode, success);
        if (method == null) {
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(activity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private static Method findMethod(Class<?> type, int requestCode, boolean success) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (matches(method, requestCode, success)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean matches(Method method, int requestCode, boolean success) {
        if (method.getParameterTypes().length != 0) {
            return false;
        }
        if (success) {
            PermissionSuccess annotation = method.getAnnotation(PermissionSuccess.class);
            return annotation != null && annotation.requestCode() == requestCode;
        }
        PermissionFail annotation = method.getAnnotation(PermissionFail.class);
        return annotation != null && annotation.requestCode() == requestCode;
    }
}
