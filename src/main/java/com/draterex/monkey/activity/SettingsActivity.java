/*
 * Shows the settings list and carries out its two actions: clearing the cache directory and
 * logging out. Logout removes the push alias tied to OPEN_ID, clears WebView cookies, publishes a
 * clearWebCache notice and clears LOGIN_STATE. It then restarts LaunchActivity and finishes the
 * activity stack, so the launch screen is left with no saved login state and shows its login view.
 */
package com.draterex.monkey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.app.framework.notification.NotificationCenter;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.utils.ContextUtils;
import com.draterex.base.utils.DirType;
import com.draterex.monkey.R;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.activity.base.BaseActivity;
import com.draterex.monkey.activity.base.BaseTitleActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.File;

import me.drakeet.materialdialog.MaterialDialog;

public class SettingsActivity extends BaseTitleActivity {

    private final static String TAG = SettingsActivity.class.getSimpleName();

    MaterialDialog mQuitDialog;

    @Override
    protected void onContentCreate(Bundle savedInstanceState, View content) {

        ListView listView = (ListView) content.findViewById(R.id.settingsListView);

        // The item positions are fixed by this array. Position 0 only displays the version, and
        // the click switch acts on positions 1 and 2 only.
        String[] list = new String[]{
                "版本号：" + ContextUtils.getVersionName(this) + "_release",
                "清理存储空间",
                "退出当前账号"};

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.settings_list_item, list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position) {
                    case 1:
                        clearAppCache();
                        break;
                    case 2:
                        // The dialog is assigned later in this method, but item clicks only arrive
                        // after onContentCreate returns, so it is built by then.
                        mQuitDialog.show();
                        break;
                }
            }

        });

        mQuitDialog = new MaterialDialog(this)
                .setTitle("退出登录")
                .setMessage("是否退出当前账号？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PushAgent mPushAgent = PushAgent.getInstance(SHContext.getInstance().getApplicationContext());
                        String openID = PrefsUtils.loadPrefString(getApplicationContext(),"OPEN_ID");
                        if (openID != null) {
                            mPushAgent.removeAlias(openID, "WEIXIN", new UTrack.ICallBack() {
                                @Override
                                public void onMessage(boolean isSuccess, String message) {
                                }
                            });
                        }

                        // Creating the sync manager instance before getInstance().sync() is
                        // required, because getInstance throws if no instance has been created.
                        CookieSyncManager.createInstance(getApplicationContext());
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        CookieSyncManager.getInstance().sync();
                        NotificationCenter.defaultCenter().publish("clearWebCache", null);

                        mQuitDialog.dismiss();

                        // Clearing LOGIN_STATE before starting LaunchActivity makes its onCreate
                        // check show the login view and stops gotoEntry from reopening the main
                        // screen.
                        PrefsUtils.savePrefString( SHContext.getInstance().getApplicationContext(), "LOGIN_STATE", null);
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(SettingsActivity.this, LaunchActivity.class);
                        startActivity(intent);
                        // Finishes the tracked activity stack so none of the logged-in screens
                        // stay behind the newly started launch screen.
                        BaseActivity.finishActivityStack();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mQuitDialog.dismiss();
                    }

                });
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setTitleText(R.string.settings);
        enableBack(true, R.string.back);
        enableMenu(null, null);
    }

    public void clearAppCache() {


        String cachePath = SHContext.getDirectoryPath(DirType.cache);
        // The directory tree under the cache path is kept and only files are removed. The toast is
        // shown even when the path does not exist and nothing was deleted.
        deleteFile(new File(cachePath));

        Toast.makeText(getApplicationContext(), "清理完成", Toast.LENGTH_SHORT).show();
    }


    // Deletes files recursively; directories themselves are kept.
    public void deleteFile(File file) {

        Log.i(TAG, "delete file path=" + file.getAbsolutePath());

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles returns null on an I/O error, so the null check keeps the recursion
                // from throwing in that case.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                }
            }
        } else {

            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }

    }


}
