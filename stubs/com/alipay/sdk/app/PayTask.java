// Stand-in for the Alipay SDK, which is not served: no payment is made, so the answer is unpaid (cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** What pay answers when nothing was paid: status 6001, cancelled by the user. */
    public static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";

    private static volatile String testResult;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer pay gives from now on; null restores the unpaid answer. */
    public static void setPayResult(String result) {
        testResult = result;
    }

    public String pay(String orderInfo, boolean showLoading) {
        String result = testResult;
        return result != null ? result : UNPAID;
    }
}
