package com.draterex.monkey.umeng;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.umeng.socialize.shareboard.wigets.ActionFrameAdapter;

/**
 * The share board's view: a white frame of platform cells at the bottom over a dimmed rest. A tap
 * on the dimmed rest goes to the frame outside listener; taps on the frame stay in it.
 */
public class UMActionBoardUser extends FrameLayout {

    private static final int COLUMNS = 4;

    private final GridView mFrame;
    private View.OnClickListener mOutsideListener;

    public UMActionBoardUser(Context ctx) {
        super(ctx);
        setBackgroundColor(0x99000000);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOutsideListener != null) {
                    mOutsideListener.onClick(v);
                }
            }
        });

        int padding = (int) (12 * ctx.getResources().getDisplayMetrics().density);
        mFrame = new GridView(ctx);
        mFrame.setNumColumns(COLUMNS);
        mFrame.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mFrame.setVerticalSpacing(padding);
        mFrame.setPadding(padding, padding, padding, padding);
        mFrame.setBackgroundColor(Color.WHITE);
        // Taps between the cells must not reach the dimmed rest behind the frame.
        mFrame.setClickable(true);
        addView(mFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Listens for taps outside the frame, on the dimmed rest. */
    public void setFrameOutsideListener(View.OnClickListener listener) {
        mOutsideListener = listener;
    }

    /** Shows the adapter's cells in the frame. */
    public void activateFrame(ActionFrameAdapter adapter) {
        mFrame.setAdapter(adapter);
    }
}
