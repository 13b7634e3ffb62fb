/*
 * Hosts the shop's pages in a WebView and implements JavascriptHandler.CallBack, whose methods the
 * bridge handler built with this activity can invoke. Results from elsewhere arrive through
 * NotificationCenter: a topic that clears the web cache, a "pay" topic subscribed on demand, and
 * GetTokenState and UpdateState events. An upload goes from upload() through the image picker to
 * onActivityResult, then to a POST by JsonLoader; its outcome is published as a GetTokenState,
 * which mUploadSubscriber turns into a toast and, on success, a reload. Each creation also starts
 * an update check, and a newer version opens a dialog that can start a download.
 */
package com.draterex.monkey.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.app.framework.log.NLog;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.notification.Subscriber;
import com.app.framework.notification.TopicSubscriber;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonLoader;
import com.draterex.base.http.JsonProvider;
import com.draterex.monkey.R;
import com.draterex.monkey.UrlConfig;
import com.draterex.monkey.activity.JSAdapter.JavascriptHandler;
import com.draterex.monkey.activity.base.BaseTitleActivity;
import com.draterex.monkey.gettoken.GetTokenState;
import com.draterex.monkey.update.AppDownloadManager;
import com.draterex.monkey.update.UpdateProvider;
import com.draterex.monkey.update.UpdateState;
import com.draterex.monkey.widget.UpdateLoadingDialog;
import com.draterex.monkey.widget.UpdateVersionDialog;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: the shop's pages in a WebView, with the JavaScript bridge JavascriptHandler
 * under the name JS_NAME.
 */
public class WebviewActivity extends BaseTitleActivity implements JavascriptHandler.CallBack {

    private static final String TAG = WebviewActivity.class.getSimpleName();
    public static final String JS_NAME = "DraterexApp";
    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * Updated at every page start, so it follows the page currently loading.
     */
    public String mCurURL;
    private WebView mWebView;
    private JavascriptHandler mJsHandler;
    private ProgressDialog mProgressDialog;
    /**
     * 1 and 2 choose which share view the menu opens; any other value, including the default 0,
     * opens the selection without data.
     */
    private int mShareType;
    private String mShareData;
    /**
     * Holds the page's data from upload() across the picker round trip, until onActivityResult
     * builds the request.
     */
    private String mUploadData;
    private AppDownloadManager mAppDownloadManager;
    /**
     * Set only when the update dialog is confirmed, so onDestroy unregisters only a receiver that
     * was registered.
     */
    private boolean mReceiverRegistered;

    private TopicSubscriber<Object> mClearCacheSubscriber = new TopicSubscriber<Object>() {
        @Override
        public void onEvent(String topic, Object data) {
            // Passing true also removes the cache files on disk, not just memory.
            mWebView.clearCache(true);
        }
    };

    private TopicSubscriber<String> mPaySubscriber = new TopicSubscriber<String>() {
        @Override
        public void onEvent(String topic, String data) {
            // "1" reloads the page and "0" shows a toast; any other value is ignored.
            if ("1".equals(data)) {
                reloadURL();
            } else if ("0".equals(data)) {
                Toast.makeText(getApplicationContext(), "支付未完成", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Subscriber<GetTokenState> mUploadSubscriber = new Subscriber<GetTokenState>() {
        @Override
        public void onEvent(GetTokenState event) {
            // Other statuses are ignored.
            switch (event.status) {
                case GetTokenState.UPLOAD_SUCCESS:
                    Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
                    reloadURL();
                    break;
                case GetTokenState.UPLOAD_FAIL:
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show();
                    break;
                case GetTokenState.UPLOAD_CANCEL:
                    Toast.makeText(getApplicationContext(), "已取消上传", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private Subscriber<UpdateState> mUpdateSubscriber = new Subscriber<UpdateState>() {
        @Override
        public void onEvent(UpdateState event) {
            // Both a successful check and has_new_version == 1 are needed before the dialog opens.
            if (event.status == UpdateState.GET_SUCCESS && event.has_new_version == 1) {
                showUpdateDialog(event);
            }
        }
    };

    @Override
    protected int getContentLayout() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setTitleText(R.string.app_name);
        enableMenu(getString(R.string.menu), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens the share view that the page last chose through setShareData.
                if (mShareType == 1) {
                    mJsHandler.showShareSelect(mShareData);
                } else if (mShareType == 2) {
                    mJsHandler.showShareHtml(mShareData);
                } else {
                    mJsHandler.showShareSelect(null);
                }
            }
        });
    }

    @Override
    protected void onContentCreate(Bundle savedInstanceState, View content) {
        initImageLoader();
        mWebView = (WebView) content.findViewById(R.id.webview);
        // JavaScript must be on for page script to reach the bridge object that
        // addJavascriptInterface exposes under JS_NAME.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mJsHandler = new JavascriptHandler(this, this);
        mWebView.addJavascriptInterface(mJsHandler, JS_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mCurURL = url;
            }
        });
        // A missing OPEN_ID is concatenated as the text "null", giving ...?open_id=null.
        mCurURL = UrlConfig.getMainURL() + "?open_id=" + PrefsUtils.loadPrefString(this, "OPEN_ID");
        mWebView.loadUrl(mCurURL);
        // The "pay" topic is not subscribed here; registerPayCB adds it when the page asks.
        NotificationCenter.defaultCenter().subscribe("clearWebCache", mClearCacheSubscriber);
        NotificationCenter.defaultCenter().subscribe(GetTokenState.class, mUploadSubscriber);
        NotificationCenter.defaultCenter().subscribe(UpdateState.class, mUpdateSubscriber);
        mAppDownloadManager = new AppDownloadManager(this);
        // Starts a background update check each time this screen is created; mUpdateSubscriber
        // handles UpdateState events.
        new JsonLoader(new UpdateProvider()).load();
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first, and only leaves the screen when no page is
        // left to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.defaultCenter().unsubscribe("clearWebCache", mClearCacheSubscriber);
        // Unsubscribing "pay" does nothing when registerPayCB never ran, because remove ignores
        // unknown subscribers.
        NotificationCenter.defaultCenter().unsubscribe("pay", mPaySubscriber);
        NotificationCenter.defaultCenter().unsubscribe(GetTokenState.class, mUploadSubscriber);
        NotificationCenter.defaultCenter().unsubscribe(UpdateState.class, mUpdateSubscriber);
        if (mReceiverRegistered) {
            mAppDownloadManager.unregisterDownloadReceiver();
        }
        // Dismisses a progress dialog that is still showing as the screen goes away.
        end();
        super.onDestroy();
    }

    private void showUpdateDialog(final UpdateState state) {
        final Dialog dialog = UpdateVersionDialog.createDialog(this);
        ((TextView) dialog.findViewById(R.id.update_version)).setText(state.app_version_show);
        ((TextView) dialog.findViewById(R.id.update_msg)).setText(state.errmsg);
        dialog.findViewById(R.id.update_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The receiver is registered before the download starts, and the flag is set so
                // that onDestroy unregisters it.
                mAppDownloadManager.registerDownloadReceiver();
                mReceiverRegistered = true;
                mAppDownloadManager.onAppDownloadStart(state.download_url, getString(R.string.app_name),
                        getPackageName(), state.app_version_show);
                UpdateLoadingDialog.createDialog(WebviewActivity.this).show();
            }
        });
        dialog.findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void jumpToURL(String url, int shop_id, int goods_id, String third_id) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("shop_id", shop_id);
        intent.putExtra("goods_id", goods_id);
        // The third-party id is passed as ali_id, with shop_id as text in ali_type, only when it
        // is present.
        if (third_id != null) {
            intent.putExtra("ali_id", third_id);
            intent.putExtra("ali_type", String.valueOf(shop_id));
        }
        startActivity(intent);
    }

    @Override
    public void sendHtmlShareData(String data) {
        mJsHandler.showShareHtml(data);
    }

    @Override
    public void setShareData(int type, String data) {
        mShareType = type;
        mShareData = data;
    }

    @Override
    public void upload(String data) {
        mUploadData = data;
        // Lets the user pick any image; the result returns to onActivityResult under
        // REQUEST_PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // Backing out of the picker, or a result without an address, counts as a cancelled upload.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            publishUpload(GetTokenState.UPLOAD_CANCEL, null);
            return;
        }
        try {
            // The whole image is read into memory and sent as Base64 without line breaks. The last
            // segment of its address serves as the file name.
            byte[] bytes = JsonLoader.readAll(getContentResolver().openInputStream(data.getData()));
            new JsonLoader(new UploadProvider(mUploadData, data.getData().getLastPathSegment(),
                    Base64.encodeToString(bytes, Base64.NO_WRAP))).load();
        } catch (IOException e) {
            NLog.printStackTrace(e);
            // Failing to open or read the picked image is reported as a failed upload; no request
            // is sent.
            publishUpload(GetTokenState.UPLOAD_FAIL, null);
        }
    }

    /**
     * Static so the inner provider can call it too. Called on the main thread, the event reaches
     * mUploadSubscriber before this returns.
     */
    private static void publishUpload(int status, String data) {
        GetTokenState state = new GetTokenState();
        state.status = status;
        state.data = data;
        NotificationCenter.defaultCenter().publish(state);
    }

    /**
     * Posts a picture chosen for the page, with the page's data, to the upload address.
     */
    private class UploadProvider implements JsonProvider {
        private final String mData;
        private final String mFileName;
        private final String mImage;
        /**
         * Set by parse() on the loader's worker thread and read in onSuccess() on the main thread.
         */
        private String mUrl;

        UploadProvider(String data, String fileName, String image) {
            mData = data;
            mFileName = fileName;
            mImage = image;
        }

        @Override
        public String getURL() {
            return UrlConfig.getUploadURL();
        }

        @Override
        public boolean supportPost() {
            return true;
        }

        @Override
        public String getHttpsCer() {
            return null;
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            // The same OPEN_ID as the main page; when it is missing, the null value is dropped
            // from the form by the encoder.
            params.put("open_id", PrefsUtils.loadPrefString(getApplicationContext(), "OPEN_ID"));
            params.put("data", mData);
            params.put("file_name", mFileName);
            params.put("image", mImage);
            return params;
        }

        @Override
        public void onSuccess() {
            publishUpload(GetTokenState.UPLOAD_SUCCESS, mUrl);
        }

        @Override
        public void onCancel() {
            publishUpload(GetTokenState.UPLOAD_CANCEL, null);
        }

        @Override
        public void onError(int errorCode) {
            publishUpload(GetTokenState.UPLOAD_FAIL, null);
        }

        @Override
        public int parse(JSONObject response) {
            // A missing errcode gives -1, which JsonLoader reports as an error; only 0 means
            // success.
            int errcode = response.optInt("errcode", -1);
            // Null when the answer has no "url".
            mUrl = response.optString("url", null);
            return errcode;
        }
    }

    @Override
    public void start() {
        // Only one progress dialog shows at a time. The last argument makes it cancelable, so Back
        // dismisses it.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = ProgressDialog.show(this, null, "加载中…", true, true);
        }
    }

    @Override
    public void end() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void registerPayCB() {
        // Subscribed on demand. Repeated calls add it once only, because NotificationCenter
        // ignores duplicates.
        NotificationCenter.defaultCenter().subscribe("pay", mPaySubscriber);
    }

    @Override
    public void endGetDataCB(String goodsURL) {
        // The progress started in startGetData is closed before the share view opens.
        end();
        mJsHandler.showShareHtml(goodsURL);
    }

    @Override
    public void startGetData() {
        start();
    }

    @Override
    public void reloadURL() {
        mWebView.reload();
    }

    @Override
    public void gotoSettingView() {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
