/*
 * Full-screen share board popup built on the social SDK's ShareBoard. The constructor creates a
 * UMActionBoardUser container as the content view, wraps the platform list in an
 * SNSPlatformAdapter that is also given this board, and hands the adapter to the container. The
 * ShareBoardlistener is kept in this class's own field through the overridden getter and setter. A
 * tap outside the frame closes the popup.
 */
package com.draterex.monkey.umeng;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.shareboard.Adapter.SNSPlatformAdapter;
import com.umeng.socialize.shareboard.ShareBoard;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.shareboard.wigets.ActionFrameAdapter;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareBoardUser extends ShareBoard {

    private final ResContainer R;
    private ActionFrameAdapter mAdapter;
    private Context mContext = null;
    private UMActionBoardUser mBoardView = null;
    private List<SnsPlatform> platforms = new ArrayList<SnsPlatform>();
    private ShareBoardlistener shareBoardlistener;
    private ShareBoardUser.OnPlatformClickListener mListener;

    public ShareBoardUser(Context context, List<SnsPlatform> platforms) {

        super(context, platforms);
        // The popup spans the full width and height.
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        R = ResContainer.get(context);
        mContext = context;
        mBoardView = initContainer(context);
        setContentView(mBoardView);
        this.platforms = platforms;
        // The adapter receives this board along with the platforms. activateFrame is called on
        // mBoardView, so initContainer must run before this point.
        mAdapter = new SNSPlatformAdapter(mContext, platforms,this);
        mBoardView.activateFrame(mAdapter);
        setAnimationStyle(R.style("umeng_socialize_shareboard_animation"));
        // Focusable lets the board take key input while it is shown.
        setFocusable(true);

    }


    @Override
    public ShareBoardlistener getShareBoardlistener() {
        return shareBoardlistener;
    }

    @Override
    public void setShareBoardlistener(ShareBoardlistener listener) {
        this.shareBoardlistener = listener;
    }

    private UMActionBoardUser initContainer(Context context) {
        UMActionBoardUser umActionBoard = new UMActionBoardUser(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        umActionBoard.setLayoutParams(layoutParams);
        umActionBoard.setFitsSystemWindows(true);
        // A click that lands outside the frame dismisses the whole board.
        umActionBoard.setFrameOutsideListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return umActionBoard;
    }

    interface OnPlatformClickListener {
        void onClick(SHARE_MEDIA media);

    }

}
