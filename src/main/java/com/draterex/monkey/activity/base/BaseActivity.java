/*
 * Keeps every live instance of its subclasses in a static list, added in onCreate and removed in
 * onDestroy, so the end of the list is the most recently created screen still alive. topActivity
 * reads that end, and finishActivityStack asks each tracked screen to finish. initImageLoader sets
 * up the shared image loader with memory and disc caching, and puts the disc cache in the cache
 * directory that SHContext returns.
 */
package com.draterex.monkey.activity.base;

import android.app.Activity;
import android.os.Bundle;

import com.draterex.base.utils.DirType;
import com.draterex.monkey.SHContext;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tcl.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of open activities and initialises the image loader.
 */
public class BaseActivity extends Activity {

    /**
     * The order is creation order. A screen destroyed out of order is simply removed, so the list
     * stays ordered by creation.
     */
    private static final List<Activity> sActivityStack = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sActivityStack.add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        sActivityStack.remove(this);
        super.onDestroy();
    }

    public static Activity topActivity() {
        // Returns null when no tracked screen is alive.
        return sActivityStack.isEmpty() ? null : sActivityStack.get(sActivityStack.size() - 1);
    }

    public static void finishActivityStack() {
        // Iterates over a copy, so a removal from the list during the loop cannot disturb the
        // iteration.
        for (Activity activity : new ArrayList<>(sActivityStack)) {
            activity.finish();
        }
    }

    /**
     * Initialises the image loader once: its disc cache in the app's cache folder, and pictures
     * shown kept on disc, where the timeline shares find them.
     */
    protected void initImageLoader() {
        // Returns early once the loader is initialised, so a later call from another screen keeps
        // the first configuration.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCache(new UnlimitedDiskCache(SHContext.getDirectory(DirType.cache)))
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
