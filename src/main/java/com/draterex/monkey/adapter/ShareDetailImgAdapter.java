/*
 * Binds each ShareImageSelect to a cell. The cell shows a placeholder, then loads the picture from
 * its resolved address, and its selected mark follows img.selected. toggle keeps the flags and
 * mChosen in step. After every accepted change it redraws and publishes a fresh copy, so
 * subscribers never hold the adapter's own list.
 */
package com.draterex.monkey.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.app.framework.network.HostNameResolver;
import com.app.framework.notification.NotificationCenter;
import com.draterex.monkey.R;
import com.draterex.monkey.activity.ShareActivity;
import com.draterex.monkey.activity.ShareDetailImgActivity;
import com.draterex.monkey.share.ShareImageSelect;
import com.draterex.monkey.widget.AsyncRoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The picker's cells. A tap chooses or unchooses a picture, at most MAX_NUM_IMG; each change
 * publishes a new list of the chosen addresses on ShareActivity.IMG_DATA.
 */
public class ShareDetailImgAdapter extends BaseAdapter {

    private Context mContext;
    private List<ShareImageSelect> mImgs;
    /**
     * Holds the adapter's own copy, in the order the pictures were chosen, so the caller's list is
     * never changed. The constructor does not set the selected flags from this list, so the flags
     * must already agree with it.
     */
    private List<String> mChosen;
    private LayoutInflater mInflater;

    public ShareDetailImgAdapter(Context context, List<ShareImageSelect> imgs, List<String> chosen) {
        mContext = context;
        mImgs = imgs;
        mChosen = new ArrayList<>(chosen);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mImgs.size();
    }

    @Override
    public Object getItem(int position) {
        return mImgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.share_detail_img_item, parent, false);
        }
        ShareImageSelect img = mImgs.get(position);
        AsyncRoundedImageView imageView = (AsyncRoundedImageView) view.findViewById(R.id.img);
        // Sets the placeholder first, because a recycled cell would otherwise show its previous
        // picture until the new load finishes.
        imageView.setImageResource(R.drawable.pictures_no);
        imageView.displayImage(HostNameResolver.resolveURL(img.imgURL));
        view.findViewById(R.id.img_selected).setVisibility(img.selected ? View.VISIBLE : View.GONE);
        // Attaches a fresh listener on every bind, capturing the current position, so a recycled
        // view toggles the row it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(position);
            }
        });
        return view;
    }

    /**
     * Chooses or unchooses the picture at position; a choice past the limit is refused.
     */
    private void toggle(int position) {
        ShareImageSelect img = mImgs.get(position);
        if (img.selected) {
            img.selected = false;
            // remove(Object) drops the first entry equal to this address.
            mChosen.remove(img.imgURL);
        } else if (mChosen.size() >= ShareDetailImgActivity.MAX_NUM_IMG) {
            Toast.makeText(mContext, "最多选择" + ShareDetailImgActivity.MAX_NUM_IMG + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            img.selected = true;
            mChosen.add(img.imgURL);
        }
        notifyDataSetChanged();
        // Publishes a copy, so later toggles do not change a list a subscriber already received.
        NotificationCenter.defaultCenter().publish(ShareActivity.IMG_DATA, new ArrayList<>(mChosen));
    }
}
