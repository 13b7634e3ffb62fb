// Stand-in for the Umeng share SDK, which is not served: a cell (icon and word) for each share platform.
package com.umeng.socialize.shareboard.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.shareboard.ShareBoard;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.shareboard.wigets.ActionFrameAdapter;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.List;

/** A click on a cell dismisses the board and hands the platform to the board's listener. */
public class SNSPlatformAdapter extends ActionFrameAdapter {

    private final Context mContext;
    private final List<SnsPlatform> mPlatforms;
    private final ShareBoard mBoard;

    public SNSPlatformAdapter(Context context, List<SnsPlatform> platforms, ShareBoard board) {
        mContext = context;
        mPlatforms = platforms;
        mBoard = board;
    }

    @Override
    public int getCount() {
        return mPlatforms.size();
    }

    @Override
    public Object getItem(int position) {
        return mPlatforms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SnsPlatform platform = mPlatforms.get(position);
        float density = mContext.getResources().getDisplayMetrics().density;

        LinearLayout cell = new LinearLayout(mContext);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (8 * density);
        cell.setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(mContext);
        int iconId = resId(platform.mIcon, "drawable");
        if (iconId != 0) {
            icon.setImageResource(iconId);
        }
        int size = (int) (48 * density);
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));

        TextView word = new TextView(mContext);
        int wordId = resId(platform.mShowWord, "string");
        word.setText(wordId != 0 ? mContext.getString(wordId) : platform.mShowWord);
        word.setGravity(Gravity.CENTER);
        cell.addView(word, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBoard.dismiss();
                ShareBoardlistener listener = mBoard.getShareBoardlistener();
                if (listener != null) {
                    listener.onclick(platform, platform.mPlatform);
                }
            }
        });
        return cell;
    }

    private int resId(String name, String type) {
        if (name == null) {
            return 0;
        }
        Resources res = mContext.getResources();
        return res.getIdentifier(name, type, mContext.getPackageName());
    }
}
