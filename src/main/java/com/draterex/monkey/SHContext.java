package com.draterex.monkey;

import android.app.Application;

import com.draterex.base.utils.DirType;

import java.io.File;

/**
 * The application: reachable from anywhere, and the keeper of the app's folders.
 */
public class SHContext extends Application {

    private static SHContext sInstance;

    public static SHContext getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * One folder per type under the app's files, made when missing.
     */
    public static File getDirectory(DirType type) {
        File dir = new File(sInstance.getFilesDir(), type.name());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getDirectoryPath(DirType type) {
        return getDirectory(type).getAbsolutePath();
    }
}
