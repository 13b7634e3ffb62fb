// Stand-in for the Umeng share SDK, which is not served: one cell of the share board.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    /** What the cell stands for, e.g. "weixin" or an added button's keyword. */
    public String mKeyword;
    /** Name of the app's string resource shown under the icon. */
    public String mShowWord;
    /** Name of the app's drawable resource shown as the icon. */
    public String mIcon;
    /** Name of the app's drawable resource for the disabled icon. */
    public String mGrayIcon;
    /** The share platform, or null for an added button. */
    public SHARE_MEDIA mPlatform;

    public SnsPlatform(String keyword, String showWord, String icon, String grayIcon, SHARE_MEDIA platform) {
        mKeyword = keyword;
        mShowWord = showWord;
        mIcon = icon;
        mGrayIcon = grayIcon;
        mPlatform = platform;
    }
}
