/*
 * Shows a goods item so the user can edit its title, pick images and properties, and then share
 * it. The data comes from a crawler thread when an ali_id extra is present, or otherwise from a
 * JsonLoader with a ShareDataProvider. Results arrive through NotificationCenter: a published
 * ShareData fills the views via setViewData, the IMG_DATA topic replaces the selected images, and
 * the SHAREACTION topic with 1 or 2 opens the share board or runs the image share. mShareData
 * stays null until the first successful ShareData event, so both share paths check it first. All
 * three subscriptions are made in onContentCreate and removed in onDestroy.
 */
package com.draterex.monkey.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.framework.log.NLog;
import com.app.framework.network.HostNameResolver;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.notification.Subscriber;
import com.app.framework.notification.TopicSubscriber;
import com.app.framework.util.PrefsUtils;
import com.tcl.common.imageloader.core.ImageLoader;
import com.draterex.base.http.JsonLoader;
import com.draterex.base.utils.Utility;
import com.draterex.monkey.R;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.activity.base.BaseTitleActivity;
import com.draterex.monkey.adapter.GridImageViewAdapter;
import com.draterex.monkey.crawler.CrawlerUtils;
import com.draterex.monkey.share.SaveShareDataProvider;
import com.draterex.monkey.share.ShareData;
import com.draterex.monkey.share.ShareDataProvider;
import com.draterex.monkey.widget.MyLinearLayout;
import com.draterex.monkey.widget.PropsListAdapter;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseTitleActivity {
    private static final String TAG = ShareActivity.class.getSimpleName();
    public static final String IMG_DATA = "img_data";
    public static final String SHARE_DATA = "share_data";
    public static final String SHAREACTION = "shareAction";
    public static final String SER_KEY = "serial_key";
    private ShareData mShareData;

    /**
     * The view fields below are bound in onContentCreate, and most of them are filled only once
     * setViewData runs.
     */
    GridView share_imgs;
    EditText goodsTitle;
    ProgressBar prgsLoading;
    GridImageViewAdapter mImgAdapter;
    PropsListAdapter mPropsListAdapter;
    ListView mPropsListView;
    LinearLayout mPriceTV;
    TextView mPriceTitle, mPriceVal, mShareURL, mShareImage, mPropsSelectTitle;
    ScrollView sv;
    /**
     * Time in milliseconds of the last accepted image share. It starts at 0, so the first call to
     * shareToWechatFriends always passes the 4000 ms check.
     */
    private long timestamp;
    Handler mHandler;
    /**
     * Clears and refills mSelectedImg in place, then tells the adapter and resizes the grid to its
     * new children. It relies on setViewData having already set mShareData and mImgAdapter.
     */
    private TopicSubscriber<List<String>> mImgsSelectSubscriber = new TopicSubscriber<List<String>>() {

        @Override
        public void onEvent(String topic, List<String> data) {
            mShareData.mSelectedImg.clear();
            mShareData.mSelectedImg.addAll(data);
            mImgAdapter.notifyDataSetChanged();
            Utility.setGridViewHeightBasedOnChildren(share_imgs);
        }
    };
    /**
     * Maps the integer published under SHAREACTION to an action: 1 opens the share board, 2 runs
     * the image share, and any other value is ignored. ShareDetailImgActivity publishes 2 here.
     */
    private TopicSubscriber<Integer> mShareActionSubscriber = new TopicSubscriber<Integer>() {

        @Override
        public void onEvent(String topic, Integer data) {

            switch (data) {
                case 1:
                    showShareSelect();
                    break;
                case 2:
                    shareToWechatFriends();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Only events whose status is GET_SUCCESS fill the screen. Any other status is dropped, and
     * the progress bar stays visible.
     */
    private Subscriber<ShareData> mShareDataSubscriber = new Subscriber<ShareData>() {

        @Override
        public void onEvent(final ShareData event) {
            if (event.status == ShareData.GET_SUCCESS) {
                setViewData(event);
            }


        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onContentCreate(Bundle savedInstanceState, View content) {
        initImageLoader();
        prgsLoading = (ProgressBar) content.findViewById(R.id.progressBarLoading);
        goodsTitle = (EditText) content.findViewById(R.id.goods_title);
        share_imgs = (GridView) content.findViewById(R.id.share_imgs);
        mPropsListView = (ListView) content.findViewById(R.id.listView);
        mPriceTV = (LinearLayout) content.findViewById(R.id.buyPrice);
        mPriceTitle = (TextView) content.findViewById(R.id.buyPriceTitle);
        mPriceVal = (TextView) content.findViewById(R.id.buyPriceVal);
        mShareURL = (TextView) content.findViewById(R.id.share_url);
        mShareImage = (TextView) content.findViewById(R.id.share_mul);
        mPropsSelectTitle = (TextView) content.findViewById(R.id.propsSelect);
        // The spinner shows and the content stays hidden until setViewData swaps them at its end.
        prgsLoading.setVisibility(View.VISIBLE);
        sv = (ScrollView) content.findViewById(R.id.sv);
        sv.setVisibility(View.GONE);
        //获取控件
        MyLinearLayout se = (MyLinearLayout) content.findViewById(R.id.se);
        //设置scrollview的父控件和要去掉焦点的控件
        se.setParentScrollview(sv);
        se.setEditText(goodsTitle);
        mShareURL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showShareSelect();
            }
        });
        mShareImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                shareToWechatFriends();
            }
        });
        // The subscriptions are registered before either load starts, so a ShareData published by
        // the load already finds mShareDataSubscriber in place.
        NotificationCenter.defaultCenter().subscribe(IMG_DATA,
                mImgsSelectSubscriber);
        NotificationCenter.defaultCenter().subscribe(ShareData.class,
                mShareDataSubscriber);
        NotificationCenter.defaultCenter().subscribe(SHAREACTION,
                mShareActionSubscriber);

        Intent intent = getIntent();
        // A missing id defaults to 0 and is passed to the provider as the string "0".
        int shop_id = intent.getIntExtra("shop_id", 0);
        int goods_id = intent.getIntExtra("goods_id", 0);
        final String ali_id = intent.getStringExtra("ali_id");
        NLog.e(TAG, "shop_id:" + shop_id + ",goods_id:" + goods_id);
        // The presence of ali_id alone picks the crawler path; ali_type may still be null.
        if (ali_id != null) {//是阿里数据
            final String ali_type = intent.getStringExtra("ali_type");
            NLog.e(TAG, "ali_type:" + ali_type);
            // The crawl runs off the main thread. Its result is marked GET_SUCCESS without any
            // check before it is published.
            new Thread(new Runnable() {//子线程

                @Override
                public void run() {
                    final ShareData shareData = CrawlerUtils.catchGoodsForShare(ali_type, ali_id);
                    shareData.status = ShareData.GET_SUCCESS;
                    NotificationCenter.defaultCenter().publish(shareData);
                }
            }).start();
        } else {
            // The ids become strings by concatenation, e.g. 12 gives "12". No reference to the
            // loader is kept; the screen is filled only when a ShareData with GET_SUCCESS is
            // published.
            ShareDataProvider shareDataProvider = new ShareDataProvider("" + shop_id, "" + goods_id);
            JsonLoader mJsonLoader = new JsonLoader(shareDataProvider);
            mJsonLoader.load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_share;
    }

    @Override
    protected void goBack() {
        finish();

    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setTitleText(R.string.share_title);
        enableMenu(null, null);
        enableBack(true, R.string.back);

    }

    /**
     * Each call builds a fresh mSelectedImg with every goods image selected, so a new load resets
     * any earlier image choice.
     */
    private void setViewData(final ShareData data) {
        mShareData = data;
        mShareData.mSelectedImg = new ArrayList<String>();
        mShareData.mSelectedImg.addAll(mShareData.goods_imgs_source);
        goodsTitle.setText(mShareData.title);
        mImgAdapter = new GridImageViewAdapter(SHContext.getInstance()
                .getApplicationContext(), mShareData.mSelectedImg, true);
        share_imgs.setAdapter(mImgAdapter);
        Utility.setGridViewHeightBasedOnChildren(share_imgs);
        share_imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {
                // A position past the last selected image, e.g. position 3 with 3 images selected,
                // opens the image picker with the whole ShareData serialized under SER_KEY. A
                // lower position opens the gallery at that index, with the selected URLs passed as
                // an array.
                if (position >= mShareData.mSelectedImg.size()) {
                    Intent intent = new Intent();
                    intent.setClass(ShareActivity.this, ShareDetailImgActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable(SER_KEY, mShareData);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ShareActivity.this,
                            GalleryUrlActivity.class);
                    NLog.e(TAG, mShareData.mSelectedImg.get(position));
                    intent.putExtra("idx", position);
                    intent.putExtra("urllist",
                            mShareData.mSelectedImg.toArray(new String[mShareData.mSelectedImg
                                    .size()]));
                    startActivity(intent);
                }
            }
        });
        if (mShareData.goods_props != null) {
            mPropsSelectTitle.setVisibility(View.VISIBLE);
            // Restores the checks saved by shareToWechatFriends as titles joined by ";", e.g.
            // "Color;Size;". split drops the trailing empty piece. Each property is first
            // unchecked and then checked if its title matches a saved title, ignoring case. If
            // nothing was saved, the incoming checked flags are kept.
            String saveProp = PrefsUtils.loadPrefString(SHContext.getInstance()
                    .getApplicationContext(), "goods_props");
            if (saveProp != null) {
                String[] tempProp = saveProp.split(";");
                for (int i = 0; i < mShareData.goods_props.size(); i++) {
                    mShareData.goods_props.get(i).checked = false;
                    for (int j = 0; j < tempProp.length; j++) {
                        if (mShareData.goods_props.get(i).title
                                .equalsIgnoreCase(tempProp[j])) {
                            mShareData.goods_props.get(i).checked = true;
                        }
                    }
                }
            }
            mPropsListAdapter = new PropsListAdapter(this,
                    mShareData.goods_props);
            mPropsListView.setAdapter(mPropsListAdapter);
            Utility.setListViewHeightBasedOnChildren(mPropsListView);
            mPropsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        final View view, int position, long id) {
                    // A click only flips the flag; the choice is saved under "goods_props" on the
                    // next image share.
                    mShareData.goods_props.get(position).checked = !mShareData.goods_props.get(position).checked;
                    mPropsListAdapter.notifyDataSetChanged();
                }
            });
        } else {
            mPropsSelectTitle.setVisibility(View.GONE);
        }

        // The price row shows only when take_price exists, e.g. title "Price" and value 25 give
        // "Price:" and "¥25".
        if (mShareData.take_price != null) {
            mPriceTV.setVisibility(View.VISIBLE);
            mPriceTitle.setText(mShareData.take_price.title + ":");
            mPriceVal.setText("¥" + mShareData.take_price.value);
        } else {
            mPriceTV.setVisibility(View.GONE);
        }
        sv.setVisibility(View.VISIBLE);
        prgsLoading.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.defaultCenter().unsubscribe(ShareData.class,
                mShareDataSubscriber);
        NotificationCenter.defaultCenter().unsubscribe(IMG_DATA,
                mImgsSelectSubscriber);
        NotificationCenter.defaultCenter().unsubscribe(SHAREACTION,
                mShareActionSubscriber);
    }

    /**
     * Does nothing before the data arrives. The two WeChat platforms and the copy-link button are
     * added only when share info exists, while the settings button is always added. Button
     * keywords are dispatched by shareBoardlistener.
     */
    public void showShareSelect() {
        if (mShareData != null) {
            ShareAction action = new ShareAction(this);
            if (mShareData.share != null) {
                action = action.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                        .addButton("share_url", "share_url", "wx_url_ex", "wx_url_ex");
            }
            action.addButton("logout", "logout", "setting", "setting")
                    .setShareboardclickCallback(shareBoardlistener)
                    .open();
        }
    }

    /**
     * Dispatches on the keyword of the clicked item. "logout" opens settings, "share_url" copies
     * share.link to the clipboard and shows a toast, and any other item (the platform entries)
     * shares the desc, cover, title and link through Umeng to the clicked platform.
     * "share_refresh" does nothing.
     */
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {

        @Override
        public void onclick(SnsPlatform snsPlatform,
                            SHARE_MEDIA share_media) {
            if (snsPlatform.mKeyword.equals("share_refresh")) {//刷新
            } else if (snsPlatform.mKeyword.equals("logout")) {
                Intent intent = new Intent();
                intent.setClass(ShareActivity.this, SettingsActivity.class);
                startActivity(intent);
            } else if (snsPlatform.mKeyword.equals("share_url")) {
                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", mShareData.share.link);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(getApplicationContext(), "已复制到剪切板", Toast.LENGTH_LONG).show();
            } else {
                NLog.e(TAG, "share:" + mShareData.share.link);
                UMImage img = new UMImage(ShareActivity.this, mShareData.share.cover);
                //创建分享action，并设置分享内容
                new ShareAction(ShareActivity.this).setPlatform(share_media).withText(mShareData.share.desc).
                        withMedia(img).withTitle(mShareData.share.title).withTargetUrl(mShareData.share.link).
                        setCallback(umShareListener).share();
            }
        }
    };

    /**
     * The result, error and cancel callbacks are all empty, so the outcome of a platform share is
     * not acted on.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    /**
     * Resolves each selected URL through HostNameResolver and looks it up in the ImageLoader disk
     * cache. Only files that exist are kept, in selection order, so images not yet cached are left
     * out. If none are cached, the list is empty.
     */
    private ArrayList<Uri> getUriListForImages() {
        ArrayList<Uri> myList = new ArrayList<Uri>();
        ImageLoader imageLoader = ImageLoader.getInstance();
        for (int i = 0; i < mShareData.mSelectedImg.size(); i++) {
            File file = imageLoader.getDiscCache().get(HostNameResolver.resolveURL(mShareData.mSelectedImg.get(i)));
            if (file.exists()) {
                myList.add(Uri.fromFile(file));
            }
        }
        return myList;
    }


    private void shareToWechatFriends() {
        if (mShareData != null) {
            // Calls within 4000 ms of the last accepted one are logged and dropped.
            if ((System.currentTimeMillis() - timestamp) < 4000) {
                NLog.e(TAG, "时间太短" + (System.currentTimeMillis() - timestamp));
            } else {
                //上传分享数据，然后跳转到微信朋友圈分享界面
                mShareData.title = goodsTitle.getText() + "";
                SaveShareDataProvider saveShareDataProvider = new SaveShareDataProvider(mShareData);
                JsonLoader mJsonLoader = new JsonLoader(saveShareDataProvider);
                mJsonLoader.load();
                // The timestamp is set once the upload starts and before the image check, so a
                // share that fails for lack of cached images still starts the 4 s window.
                timestamp = System.currentTimeMillis();
                Intent intent = new Intent();
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.SEND_MULTIPLE");
                intent.setType("image/*");
                String tag = "";
                if (mShareData.tags != null) {
                    tag = mShareData.tags + "\n";
                }

                // Only checked properties are used. For example, checked titles A and B with
                // values va and vb give saveProp "A;B;" and props "va\nvb\n". An empty string is
                // saved when none are checked, which then unchecks every property on the next
                // load.
                String props = "";
                if (mShareData.goods_props != null) {
                    String saveProp = "";
                    for (int i = 0; i < mShareData.goods_props.size(); i++) {
                        if (mShareData.goods_props.get(i).checked) {
                            saveProp = saveProp + mShareData.goods_props.get(i).title + ";";
                            props = props + mShareData.goods_props.get(i).value + "\n";
                        }
                    }
                    PrefsUtils.savePrefString(SHContext.getInstance()
                            .getApplicationContext(), "goods_props", saveProp);
                }

                // The description is the title, a blank line, the tags line if tags are present,
                // and then one line per checked property value.
                String shareTitle = goodsTitle.getText() + "\n\n" + tag + props;
                intent.putExtra("Kdescription", shareTitle);
                ArrayList<Uri> imgListUri = getUriListForImages();
                // With no cached images, only a failure toast is shown, but the upload started
                // above has already gone out.
                if (imgListUri.size() == 0) {
                    Toast.makeText(SHContext.getInstance().getApplicationContext(), "分享失败，请重试", Toast.LENGTH_SHORT).show();
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                            imgListUri);
                    startActivity(intent);
                }
            }
        }

    }
}
