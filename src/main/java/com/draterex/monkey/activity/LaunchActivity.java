/*
 * Runs the entry screen: it requests runtime permissions and, once they are granted, installs a
 * crash handler, starts a sync service and opens the main screen if saved login values exist.
 * Otherwise the user taps the login view, which starts a two-stage OAuth flow through the share
 * SDK. Each stage publishes a LoginState on the NotificationCenter. The activity's own subscriber
 * consumes these: it starts the backend login, then stores the result and moves to the main
 * screen. The subscription is taken in onCreate and released in onDestroy, and the progress dialog
 * field is shared by the click handler and the subscriber.
 */
package com.draterex.monkey.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.app.framework.log.NLog;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.notification.Subscriber;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonLoader;
import com.draterex.base.utils.DirType;
import com.draterex.base.utils.TUncaughtExceptionHandler;
import com.draterex.monkey.R;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.activity.base.BaseActivity;
import com.draterex.monkey.login.LoginProvider;
import com.draterex.monkey.login.LoginState;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import me.drakeet.materialdialog.MaterialDialog;

public class LaunchActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LaunchActivity";
    public static final int SELL_ID = 2;
    private ProgressDialog pd = null;
    /**
     * Obtained in onCreate and used for the install check, OAuth, profile fetch and result
     * forwarding, so none of these may run before onCreate.
     */
    UMShareAPI mShareAPI;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    MaterialDialog settingPri;

    /**
     * Second OAuth stage. The profile map's unionid becomes the backend id, or an empty string if
     * the key is absent. Status 1 is published with the full map; cancel publishes status 2 and
     * error publishes status 3, as in the first stage.
     */
    private UMAuthListener umgetInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            String uid = "";
            if (map.containsKey("unionid")) {
                uid = map.get("unionid");
            }
            LoginState loginState = new LoginState();
            loginState.status = LoginState.WX_GET_UNIONID;
            loginState.data = uid;
            loginState.wxUserData = map;
            NotificationCenter.defaultCenter().publish(loginState);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            LoginState loginState = new LoginState();
            loginState.status = LoginState.WX_GET_UNIONID_FAIL;
            NotificationCenter.defaultCenter().publish(loginState);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            LoginState loginState = new LoginState();
            loginState.status = LoginState.WX_GET_UNIONID_CANCEL;
            NotificationCenter.defaultCenter().publish(loginState);
        }

    };

    /**
     * First OAuth stage. Success does not publish anything; it chains straight into
     * getPlatformInfo with umgetInfoListener, so the backend login only starts after the profile
     * fetch completes. Cancel and error publish the same statuses as the second stage, with null
     * data.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> data) {
            NLog.e(TAG, "onComplete");
            mShareAPI.getPlatformInfo(LaunchActivity.this, share_media, umgetInfoListener);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            NLog.e(TAG, "onError");
            LoginState loginState = new LoginState();
            loginState.status = LoginState.WX_GET_UNIONID_FAIL;
            loginState.data = null;
            NotificationCenter.defaultCenter().publish(loginState);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            NLog.e(TAG, "onCancel");
            LoginState loginState = new LoginState();
            loginState.status = LoginState.WX_GET_UNIONID_CANCEL;
            loginState.data = null;
            NotificationCenter.defaultCenter().publish(loginState);
        }
    };

    /**
     * Single handler for both the SDK stages and the backend login result. It runs localLogin only
     * for WX_GET_UNIONID, so backend login never starts without a profile map. The dialog shown in
     * onClick stays open across both stages and is dismissed on every terminal status.
     */
    private Subscriber<LoginState> loginCallbackSubscriber = new Subscriber<LoginState>() {
        public void onEvent(LoginState event) {
            switch (event.status) {
                // authorized with WeChat, now log in to the backend
                case LoginState.WX_GET_UNIONID:
                    pd.setTitle("登录");
                    pd.setMessage("系统登录中…");
                    // The id passed is the unionid taken from the profile map, or an empty string
                    // when that key was missing. The map itself goes along too.
                    localLogin(event.data, 2, event.wxUserData);
                    break;
                case LoginState.WX_GET_UNIONID_CANCEL:
                    pd.dismiss();
                    break;
                case LoginState.WX_GET_UNIONID_FAIL:
                    pd.dismiss();
                    break;
                // backend login finished
                case LoginState.LOGIN_SUCCESS:
                    PushAgent mPushAgent = PushAgent.getInstance(SHContext.getInstance().getApplicationContext());
                    String openID = PrefsUtils.loadPrefString(getApplicationContext(),"OPEN_ID");
                    // The alias is only registered when an OPEN_ID preference already exists.
                    // Nothing in this class writes that key.
                    if (openID != null) {
                        mPushAgent.addAlias(openID, "WEIXIN", new UTrack.ICallBack(){
                            @Override
                            public void onMessage(boolean isSuccess, String message) {
                            }
                        });
                    }

                    // After this save, the checks in onCreate and gotoEntry find LOGIN_STATE
                    // present, so later launches can skip the login view if OPEN_ID is also
                    // present.
                    PrefsUtils.savePrefString(SHContext.getInstance().getApplicationContext(), "LOGIN_STATE", event.data);
                    Intent intent = new Intent("com.draterex.monkey.intent.main");
                    startActivity(intent);
                    if (pd != null) {
                        pd.dismiss();
                    }
                    finish();

                    break;
                case LoginState.LOGIN_CANCEL:
                    pd.dismiss();
                    break;

                case LoginState.LOGIN_FAIL:
                    pd.dismiss();
                    Toast.makeText(SHContext.getInstance().getApplicationContext(), event.errMsg, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    pd.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        mShareAPI = UMShareAPI.get(this);

        // Request code 100 ties this call to the @PermissionSuccess and @PermissionFail methods
        // below. The rest of startup happens only after the result arrives through
        // onRequestPermissionsResult.
        PermissionGen.needPermission(topActivity(), 100, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,});
        // The login view is shown when either saved value is missing. Both must be present for
        // gotoEntry to open the main screen automatically.
        if (PrefsUtils.loadPrefString(this, "LOGIN_STATE", null) == null || PrefsUtils.loadPrefString(this, "OPEN_ID", null) == null) {
            findViewById(R.id.wxlogin).setVisibility(View.VISIBLE);
            findViewById(R.id.wxlogin).setOnClickListener(this);
        } else {
            findViewById(R.id.wxlogin).setVisibility(View.GONE);
        }
        // Subscribing here rather than on click means a LoginState published after creation
        // reaches this activity even if the flow was not started from it.
        NotificationCenter.defaultCenter().subscribe(LoginState.class, loginCallbackSubscriber);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionGen, which calls the method annotated for code 100.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @PermissionSuccess(requestCode = 100)
    public void onPermissionsGranted() {
        // The crash handler, image loader and auto-entry are all deferred until permissions are
        // granted. If they are denied, the user only gets the dialog in onPermissionsDenied.
        String path = SHContext.getDirectoryPath(DirType.crash);
        TUncaughtExceptionHandler.catchUncaughtException(this.getApplicationContext(), path);
        initImageLoader();
        gotoEntry();

        Intent mIntent = new Intent();
        // An implicit action alone cannot start a service on newer Android versions, so the
        // package is set to make the intent explicit.
        mIntent.setAction("com.draterex.monkey.service.SyncSkuService");
        mIntent.setPackage(this.getPackageName());
        this.startService(mIntent);
    }

    @PermissionFail(requestCode = 100)
    public void onPermissionsDenied() {
        // Both buttons finish this activity, so a denial always ends the launch screen. The
        // positive button first opens the system application settings.
        settingPri = new MaterialDialog(BaseActivity.topActivity())
                .setTitle("权限申请")
                .setMessage("在设置-应用-触店-权限中开启存储空间权限、位置、相机，以正常使用触店功能")
                .setPositiveButton("去设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingPri.dismiss();
                        startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                        finish();

                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingPri.dismiss();
                        finish();

                    }

                });
        settingPri.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void gotoEntry() {
        // The 500 ms delay keeps the welcome layout on screen briefly. The saved values are reread
        // when the delay ends. If either value is missing, nothing happens and the login view
        // shown in onCreate remains.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (PrefsUtils.loadPrefString(getApplicationContext(), "LOGIN_STATE", null) != null && PrefsUtils.loadPrefString(getApplicationContext(), "OPEN_ID", null) != null) {
                    gotoMain();
                    finish();
                }
            }
        }, 500);
    }

    private void gotoMain() {
        Intent intent = new Intent("com.draterex.monkey.intent.main");
        startActivity(intent);

    }

    @Override
    protected void onDestroy() {
        // Removes the subscriber added in onCreate so the notification center stops delivering
        // events to this destroyed activity and stops holding a reference to it.
        NotificationCenter.defaultCenter().unsubscribe(LoginState.class, loginCallbackSubscriber);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wxlogin:
                // The dialog is stored in pd so the subscriber can retitle and dismiss it. If the
                // client app is not installed, it is dismissed at once and no OAuth starts.
                pd = ProgressDialog.show(this, "授权", "授权中…");
                if (mShareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    mShareAPI.doOauthVerify(this, SHARE_MEDIA.WEIXIN, umAuthListener);
                } else {
                    pd.dismiss();
                }
                break;
        }
    }

    private void localLogin(String id, int type, Map<String, String> wxUserData) {
        // Builds a request from the id, the type and the profile map, then starts loading it. The
        // outcome is handled by the LOGIN_* cases of the subscriber, not returned here.
        LoginProvider mJsonProvider = new LoginProvider(id, type, wxUserData);
        JsonLoader mJsonLoader = new JsonLoader(mJsonProvider);
        mJsonLoader.load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The OAuth screen returns its result through this activity. Without forwarding it to the
        // share API, neither listener would be called.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

}
