/*
 * Lets the user choose which goods and detail images get shared. It reads the ShareData serialized
 * under SER_KEY and marks each image as selected when it equals an entry of mSelectedImg, ignoring
 * case. Both lists are then handed to ShareDetailImgAdapter. Its share button does not share by
 * itself; it publishes 2 on SHAREACTION, which ShareActivity turns into shareToWechatFriends.
 */
package com.draterex.monkey.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.app.framework.notification.NotificationCenter;
import com.draterex.monkey.R;
import com.draterex.monkey.activity.base.BaseTitleActivity;
import com.draterex.monkey.adapter.ShareDetailImgAdapter;
import com.draterex.monkey.share.ShareData;
import com.draterex.monkey.share.ShareImageSelect;

import java.util.ArrayList;
import java.util.List;

public class ShareDetailImgActivity extends BaseTitleActivity {
	private static final String TAG = ShareDetailImgActivity.class
			.getSimpleName();
	ShareData mShareData;
	GridView gridView;
	ShareDetailImgAdapter adapter;
	private List<ShareImageSelect> totalImgs;
	public static final int MAX_NUM_IMG = 9;
	TextView mShareImage;

	@Override
	protected void onContentCreate(Bundle savedInstanceState, View content) {
		initImageLoader();
		mShareImage = (TextView) content.findViewById(R.id.share_mul);
		mShareImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				shareToWechatFriends();
			}
		});
		totalImgs = new ArrayList<ShareImageSelect>();
		
		mShareData = (ShareData) getIntent()
				.getSerializableExtra(ShareActivity.SER_KEY);
		// imgs is a copy of goods_imgs_source, so a recreated screen does not append the detail
		// images twice. The grid order is goods images first, then detail images.
		List<String> imgs = new ArrayList<String>(mShareData.goods_imgs_source);
		imgs.addAll(mShareData.detail_imgs);
		//判断图片是否被选中
		for (int i = 0; i < imgs.size(); i++) {
			ShareImageSelect img = new ShareImageSelect(imgs.get(i), false);
			
			// Each image is compared with every selected URL, so any number of matches still marks
			// it just once.
			for (int j = 0; j < mShareData.mSelectedImg.size(); j++) {
				if (imgs.get(i).equalsIgnoreCase(
						mShareData.mSelectedImg.get(j))) {
					img.selected = true;
				}
			}
			totalImgs.add(img);	
		}
		gridView = (GridView) content.findViewById(R.id.edit_grid);

		// The adapter gets mSelectedImg from the ShareData read out of this intent, alongside the
		// flags computed above.
		adapter = new ShareDetailImgAdapter(this, totalImgs,mShareData.mSelectedImg);
		gridView.setAdapter(adapter);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.activity_edit;
	}

	@Override
	protected void goBack() {
		finish();

	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		setTitleText(R.string.edit_title);
		enableMenu(null, null);
		enableBack(true, R.string.back);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}

	private void showShareSelect() {

	}
	/**
	 * The publication has an effect only while ShareActivity is subscribed, that is, until its
	 * onDestroy.
	 */
	private void shareToWechatFriends() {
		NotificationCenter.defaultCenter().publish(ShareActivity.SHAREACTION, 2);
	}
}
