// Stand-in for the WeChat SDK, which is not served: nothing is sent to WeChat, so no payment is made.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static volatile BaseReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    /** For tests: the last request given to sendReq, or null. */
    public static BaseReq getLastRequest() {
        return lastRequest;
    }

    private static class Api implements IWXAPI {

        private final Context mContext;

        Api(Context context) {
            mContext = context;
        }

        /** Succeeds only when the WeChat app is installed. */
        @Override
        public boolean registerApp(String appId) {
            try {
                mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return appId != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** Keeps the request for tests and answers false: it is not sent. */
        @Override
        public boolean sendReq(BaseReq req) {
            lastRequest = req;
            return false;
        }
    }
}
