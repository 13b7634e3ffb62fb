// Stand-in for the Umeng share SDK, which is not served: a picture to share, given by URL or as a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private final String mUrl;
    private final Bitmap mBitmap;

    public UMImage(Context context, String url) {
        mUrl = url;
        mBitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        mUrl = null;
        mBitmap = bitmap;
    }

    /** The picture's URL, or null when it was given as a bitmap. */
    public String getUrl() {
        return mUrl;
    }

    /** The picture's bitmap, or null when it was given by URL. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
