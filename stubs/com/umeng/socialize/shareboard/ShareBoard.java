// Stand-in for the Umeng share SDK, which is not served: the popup that shows the share cells.
package com.umeng.socialize.shareboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.List;

/** A popup for the given platforms; subclasses set its content view. */
public class ShareBoard extends PopupWindow {

    private ShareBoardlistener mListener;

    public ShareBoard(Context context, List<SnsPlatform> platforms) {
        super(context);
        // A background lets the back key and outside taps dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public ShareBoardlistener getShareBoardlistener() {
        return mListener;
    }

    public void setShareBoardlistener(ShareBoardlistener listener) {
        mListener = listener;
    }
}
