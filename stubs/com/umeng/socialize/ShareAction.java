// Stand-in for the Umeng share SDK, which is not served: shares to WeChat by an ACTION_SEND intent and opens the app's share board.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Gravity;

import com.draterex.monkey.umeng.ShareBoardUser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {

    /** Extra of the shared intent: the link being shared. */
    public static final String EXTRA_TARGET_URL = "com.umeng.socialize.extra.TARGET_URL";
    /** Extra of the shared intent: the URL of the picture being shared. */
    public static final String EXTRA_IMAGE_URL = "com.umeng.socialize.extra.IMAGE_URL";

    private final Activity mActivity;
    private SHARE_MEDIA mPlatform;
    private String mText;
    private String mTitle;
    private String mTargetUrl;
    private UMImage mImage;
    private UMShareListener mShareListener;
    private final List<SHARE_MEDIA> mDisplayList = new ArrayList<SHARE_MEDIA>();
    private final List<SnsPlatform> mButtons = new ArrayList<SnsPlatform>();
    private ShareBoardlistener mBoardListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        mTargetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mImage = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mShareListener = listener;
        return this;
    }

    /**
     * Hands the text, title, link and picture URL to WeChat. Without WeChat, the listener gets
     * onError and nothing is started. A picture given only as a bitmap is not carried.
     */
    public void share() {
        if (!UMShareAPI.isWeChatInstalled(mActivity)) {
            if (mShareListener != null) {
                mShareListener.onError(mPlatform, new IllegalStateException("WeChat is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(UMShareAPI.WECHAT_PACKAGE);
        intent.setType("text/plain");
        StringBuilder text = new StringBuilder();
        if (mText != null) {
            text.append(mText);
        }
        if (mTargetUrl != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(mTargetUrl);
            intent.putExtra(EXTRA_TARGET_URL, mTargetUrl);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (mTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            intent.putExtra(Intent.EXTRA_TITLE, mTitle);
        }
        if (mImage != null && mImage.getUrl() != null) {
            intent.putExtra(EXTRA_IMAGE_URL, mImage.getUrl());
        }
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (mShareListener != null) {
                mShareListener.onError(mPlatform, e);
            }
            return;
        }
        if (mShareListener != null) {
            mShareListener.onResult(mPlatform);
        }
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        mDisplayList.clear();
        for (SHARE_MEDIA platform : platforms) {
            mDisplayList.add(platform);
        }
        return this;
    }

    /** showword names a string resource of the app, icon and grayicon drawable resources. */
    public ShareAction addButton(String showword, String keyword, String icon, String grayicon) {
        mButtons.add(new SnsPlatform(keyword, showword, icon, grayicon, null));
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        mBoardListener = listener;
        return this;
    }

    /** Shows the app's share board: the display list's platforms first, then the added buttons. */
    public void open() {
        List<SnsPlatform> platforms = new ArrayList<SnsPlatform>();
        for (SHARE_MEDIA platform : mDisplayList) {
            if (platform == SHARE_MEDIA.WEIXIN) {
                platforms.add(new SnsPlatform("weixin", "umeng_socialize_text_weixin_key",
                        "umeng_socialize_wechat", "umeng_socialize_wechat", platform));
            } else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                platforms.add(new SnsPlatform("weixin_circle", "umeng_socialize_text_weixin_circle_key",
                        "umeng_socialize_wxcircle", "umeng_socialize_wxcircle", platform));
            }
        }
        platforms.addAll(mButtons);
        ShareBoardUser board = new ShareBoardUser(mActivity, platforms);
        board.setShareBoardlistener(mBoardListener);
        board.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
