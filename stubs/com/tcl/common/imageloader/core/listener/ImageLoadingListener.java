// Stand-in for the app's renamed copy of Universal Image Loader, which is not served: its loading listener.
package com.tcl.common.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.tcl.common.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
