/*
 * Drives LaunchActivity under Robolectric. It covers WeChat login against a LocalServer backend
 * with a preset UMShare profile, a start with a stored login, a start without one, and a denied
 * permission. tapWeChat grants the permissions, optionally installs WeChat, sets the profile and
 * server, launches, then taps the WeChat button.
 */
package com.draterex.monkey.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.app.framework.util.PrefsUtils;
import com.draterex.base.utils.TUncaughtExceptionHandler;
import com.draterex.monkey.R;
import com.tcl.common.imageloader.core.ImageLoader;

import android.content.pm.PackageInfo;

import com.draterex.monkey.LocalServer;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * These are granted before launch in most tests so that startup does not stop at a permission
     * request. deniedPermissionAsksToOpenTheSettings launches without granting them.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private LocalServer server;
    private ActivityController<LaunchActivity> controller;
    /**
     * One test reassigns this, which is harmless because JUnit creates a new test instance for
     * each method.
     */
    private Map<String, String> profile = Map.of("openid", "op1", "unionid", "un1", "nickname", "Ann");

    private LaunchActivity start() {
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        // Clears the profile and the server's system properties, so neither leaks into the next
        // test.
        controller.destroy();
        UMShareAPI.setSignedInProfile(null);
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the launch screen with the permissions granted and no stored login, then taps WeChat. */
    private LaunchActivity tapWeChat(boolean weChatInstalled, String loginAnswer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        if (weChatInstalled) {
            PackageInfo weChat = new PackageInfo();
            // Registering a package with WeChat's package name makes the app see WeChat as
            // installed.
            weChat.packageName = "com.tencent.mm";
            shadowOf(app.getPackageManager()).installPackage(weChat);
        }
        UMShareAPI.setSignedInProfile(profile);
        server = new LocalServer().answer("/api/login", loginAnswer).asBackend();
        LaunchActivity activity = start();
        // Drops activities started during launch, so later checks see only what the tap started.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.wxlogin).performClick();
        return activity;
    }

    @Test
    public void weChatSignInLogsInToTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LaunchActivity activity = tapWeChat(true, "{\"errcode\":0,\"open_id\":\"op1\",\"login_state\":\"st\"}");
        LocalServer.idleUntil(activity::isFinishing);

        // The id sent is the unionid "un1", not the openid, with type "2", and profile fields such
        // as nickname are sent alongside.
        assertEquals("un1", server.requests.get(0).get("id"));
        assertEquals("2", server.requests.get(0).get("type"));
        assertEquals("Ann", server.requests.get(0).get("nickname"));
        // LOGIN_STATE holds the reply's login_state, and OPEN_ID holds its open_id.
        assertEquals("st", PrefsUtils.loadPrefString(app, "LOGIN_STATE"));
        assertEquals("op1", PrefsUtils.loadPrefString(app, "OPEN_ID"));
        // The push alias is the open id, with alias type WEIXIN.
        assertTrue(PushAgent.getInstance(app).hasAlias("op1", "WEIXIN"));
        assertEquals("com.draterex.monkey.intent.main", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedLoginShowsTheBackendsMessage() throws Exception {
        LaunchActivity activity = tapWeChat(true, "{\"errcode\":3,\"errmsg\":\"no such user\"}");
        LocalServer.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("no such user", ShadowToast.getTextOfLatestToast());
        // A refused login leaves the screen open, closes the dialog and stores no login state.
        assertTrue(!activity.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(PrefsUtils.loadPrefString(activity, "LOGIN_STATE"));
    }

    @Test
    public void failedProfileFetchClosesTheDialog() throws Exception {
        // With an empty profile, the tap sends no request and the dialog is closed, so the "{}"
        // answer is never used.
        profile = Map.of();
        tapWeChat(true, "{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void withoutWeChatTheTapStartsNothing() throws Exception {
        LaunchActivity activity = tapWeChat(false, "{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.requests.isEmpty());
        // Without WeChat installed, the tap shows no dialog, sends no request and starts no
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithStoredLoginOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        PrefsUtils.savePrefString(app, "LOGIN_STATE", "state");
        PrefsUtils.savePrefString(app, "OPEN_ID", "open");

        LaunchActivity activity = start();

        // Startup with a stored login installs the exception handler, initialises the image loader
        // and starts SyncSkuService by explicit package.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TUncaughtExceptionHandler);
        assertTrue(ImageLoader.getInstance().isInited());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.draterex.monkey.service.SyncSkuService", service.getAction());
        assertEquals(app.getPackageName(), service.getPackage());
        // With a stored login the button is hidden, and the main screen is not opened at once.
        assertEquals(View.GONE, activity.findViewById(R.id.wxlogin).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Advancing the clock by 500 ms lets the delayed start run, after which the launch screen
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("com.draterex.monkey.intent.main", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithoutLoginShowsTheWeChatButton() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);

        LaunchActivity activity = start();
        // Even after a full second, no screen is started and the button stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.wxlogin).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionAsksToOpenTheSettings() {
        LaunchActivity activity = start();
        // Without granted permissions, the launch requests them.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        // A result for request code 100 with CAMERA denied must show the settings dialog and start
        // no service.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
