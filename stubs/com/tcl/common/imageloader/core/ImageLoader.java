// Stand-in for the app's renamed copy of Universal Image Loader, which is not served: hands on to com.nostra13's Universal Image Loader.
package com.tcl.common.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tcl.common.imageloader.core.assist.FailReason;
import com.tcl.common.imageloader.core.listener.ImageLoadingListener;

/**
 * Passes every call on to the single com.nostra13 Universal Image Loader instance, wrapping this
 * package's listeners in that library's listener type.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final com.nostra13.universalimageloader.core.ImageLoader mLoader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
    }

    public void init(ImageLoaderConfiguration configuration) {
        mLoader.init(configuration);
    }

    public boolean isInited() {
        return mLoader.isInited();
    }

    public void displayImage(String uri, ImageView imageView) {
        mLoader.displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        mLoader.displayImage(uri, imageView, adapt(listener));
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        mLoader.loadImage(uri, adapt(listener));
    }

    public Bitmap loadImageSync(String uri) {
        return mLoader.loadImageSync(uri);
    }

    /** The disc cache of loaded images; get(url) gives the file an image is, or would be, kept in. */
    public DiskCache getDiscCache() {
        return mLoader.getDiskCache();
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener adapt(
            final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        com.nostra13.universalimageloader.core.assist.FailReason reason) {
                // The failure reason is dropped: listeners get an empty FailReason, whereas
                // Universal Image Loader passes one that carries the fail type and cause.
                listener.onLoadingFailed(imageUri, view, new FailReason());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
