/*
 * Clips its drawing to a rounded rectangle sized to the view, with a 6 dp radius, then draws as a
 * normal ImageView. displayImage hands the address and this view to the shared ImageLoader that
 * BaseActivity.initImageLoader configures.
 */
package com.draterex.monkey.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tcl.common.imageloader.core.ImageLoader;

/**
 * An ImageView with rounded corners that loads its picture through the image loader.
 */
public class AsyncRoundedImageView extends ImageView {

    private static final float RADIUS_DP = 6;
    /**
     * Reused on every draw and reset each time, so no new Path is allocated per frame.
     */
    private final Path mClip = new Path();

    public AsyncRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayImage(String url) {
        ImageLoader.getInstance().displayImage(url, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a density of 2 gives a 12 px radius. The clip is rebuilt on each draw, so
        // size changes are followed.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        mClip.reset();
        mClip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(mClip);
        super.onDraw(canvas);
    }
}
