// Stand-in for the Umeng share SDK, which is not served: WeChat sign-in, with no WeChat to sign in through.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in completes only with a profile a test has set with setSignedInProfile; otherwise it is
 * cancelled, as when the user backs out of WeChat. An empty profile is authorized but can't be
 * fetched.
 */
public class UMShareAPI {

    /** The WeChat app's package. */
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;
    private static Map<String, String> signedInProfile;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Activity activity) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * For tests only: the WeChat profile (openid, unionid, nickname ...) that sign-in gives from
     * now on; null makes sign-in cancel again.
     */
    public static synchronized void setSignedInProfile(Map<String, String> profile) {
        signedInProfile = profile == null ? null : new HashMap<String, String>(profile);
    }

    /** Whether the WeChat app, which both platforms go through, is installed. */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return isWeChatInstalled(activity);
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_AUTHORIZE, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_GET_PROFILE, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    static boolean isWeChatInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void answer(SHARE_MEDIA platform, int action, UMAuthListener listener) {
        Map<String, String> profile;
        synchronized (UMShareAPI.class) {
            profile = signedInProfile == null ? null : new HashMap<String, String>(signedInProfile);
        }
        if (profile != null && profile.isEmpty() && action == ACTION_GET_PROFILE) {
            listener.onError(platform, action, new IllegalStateException("no profile"));
        } else if (profile != null) {
            listener.onComplete(platform, action, profile);
        } else {
            listener.onCancel(platform, action);
        }
    }
}
