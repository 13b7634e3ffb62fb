/*
 * Shows a list of picture addresses one at a time in a single ImageView. The title shows the
 * position, and a fling on the picture steps forward or back. The extras are read once in
 * onContentCreate into mUrls and mIdx, and show() is the only place that changes the picture and
 * the title.
 */
package com.draterex.monkey.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.app.framework.log.NLog;
import com.app.framework.network.HostNameResolver;
import com.draterex.monkey.R;
import com.draterex.monkey.activity.base.BaseTitleActivity;
import com.tcl.common.imageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows pictures one at a time, full width; a swipe moves to the next or the previous one. The
 * pictures come as the extras "urllist" and "idx", or as the extra "data", a JSON object with the
 * same two fields.
 */
public class GalleryUrlActivity extends BaseTitleActivity {

    private static final String TAG = GalleryUrlActivity.class.getSimpleName();

    /**
     * The default is an empty array, so with no usable extras, show() returns without touching the
     * view.
     */
    private String[] mUrls = new String[0];
    private int mIdx;
    private ImageView mImageView;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_gallery;
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        enableBack(true, R.string.back);
        enableMenu(null, null);
    }

    @Override
    protected void onContentCreate(Bundle savedInstanceState, View content) {
        initImageLoader();
        mImageView = (ImageView) content.findViewById(R.id.gallery_img);
        // The JSON extra "data" takes precedence; the array extras are read only when it is
        // absent.
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                JSONArray list = json.getJSONArray("urllist");
                mUrls = new String[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    mUrls[i] = list.getString(i);
                }
                // A missing "idx" starts at the first picture.
                mIdx = json.optInt("idx", 0);
            } catch (JSONException e) {
                NLog.printStackTrace(e);
            }
        } else if (getIntent().getStringArrayExtra("urllist") != null) {
            mUrls = getIntent().getStringArrayExtra("urllist");
            mIdx = getIntent().getIntExtra("idx", 0);
        }
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes the detector receive the rest of the gesture;
                // without it, onFling would never fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only the sign of the horizontal velocity counts. A leftward fling (negative x)
                // goes to the next picture and any other fling to the previous one; show() ignores
                // steps past either end.
                show(velocityX < 0 ? mIdx + 1 : mIdx - 1);
                return true;
            }
        });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        // An out-of-range starting index, such as idx 5 with 3 addresses, shows nothing and leaves
        // the title unset.
        show(mIdx);
    }

    private void show(int idx) {
        if (idx < 0 || idx >= mUrls.length) {
            return;
        }
        mIdx = idx;
        // The title is one-based, so index 1 of 5 pictures reads "2/5".
        setTitleText((idx + 1) + "/" + mUrls.length);
        ImageLoader.getInstance().displayImage(HostNameResolver.resolveURL(mUrls[idx]), mImageView);
    }

    @Override
    protected void goBack() {
        finish();
    }
}
