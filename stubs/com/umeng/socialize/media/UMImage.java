// Stand-in for the Umeng share SDK, which is not served: a picture to share, given by URL or as a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }

    /** The share carries no bitmap, so none is kept. */
    public UMImage(Context context, Bitmap bitmap) {
        mUrl = null;
    }

    /** The picture's URL, or null when it was given as a bitmap. */
    public String getUrl() {
        return mUrl;
    }
}
