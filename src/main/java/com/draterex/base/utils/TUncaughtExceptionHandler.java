/*
 * Installs itself as the process-wide default handler for uncaught exceptions and keeps the
 * handler it replaces. On a crash it writes the stack trace to a file named by the current time,
 * then passes the crash on, so whatever the previous handler does still happens afterwards.
 */
package com.draterex.base.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes each uncaught exception's stack trace into a new file in a folder, then hands it on to
 * the handler that was set before.
 */
public class TUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String mDirPath;
    private final Thread.UncaughtExceptionHandler mPrevious;

    private TUncaughtExceptionHandler(String dirPath, Thread.UncaughtExceptionHandler previous) {
        mDirPath = dirPath;
        mPrevious = previous;
    }

    public static void catchUncaughtException(Context ctx, String dirPath) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // If the default handler is already one of these, nothing is installed. Repeated calls
        // therefore don't chain handlers and write each crash twice.
        if (!(previous instanceof TUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new TUncaughtExceptionHandler(dirPath, previous));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(mDirPath);
            dir.mkdirs();
            // The name takes the current time in milliseconds, giving one new file per crash, in
            // the form crash_<millis>.txt.
            FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + System.currentTimeMillis() + ".txt"));
            out.write(Log.getStackTraceString(ex).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e("TUncaughtException", "crash not written", e);
        }
        // With no previous handler, nothing more happens after the file is written.
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
