/*
 * Drives the settings screen end to end under Robolectric: the main web screen's board menu opens
 * settings, and the settings list rows show the version, empty the cache directory and log out.
 * Logout is checked against the login state seeded at the start (prefs, push alias, cookie, web
 * cache). The relaunched launch screen must then show its login button again. The local backend is
 * stopped in a finally block, so a failed assertion still shuts it down.
 */
package com.draterex.monkey.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.framework.util.PrefsUtils;
import com.draterex.base.utils.DirType;
import com.draterex.monkey.LocalServer;
import com.draterex.monkey.R;
import com.draterex.monkey.SHContext;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // Board's settings cell → version row, cache emptied, logout back to the WeChat button.
    @Test
    public void settingsFromBoard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before any activity is built, so the web screen has a backend to load its page
        // from.
        LocalServer s = new LocalServer().asBackend();
        try {
            // Seeds the state that logout must wipe; each item is checked again after the confirm
            // click.
            PrefsUtils.savePrefString(app, "LOGIN_STATE", "state");
            PrefsUtils.savePrefString(app, "OPEN_ID", "open");
            PushAgent.getInstance(app).addAlias("open", "WEIXIN", null);
            CookieManager.getInstance().setCookie("http://localhost/", "a=b");
            ActivityController<WebviewActivity> mc = Robolectric.buildActivity(WebviewActivity.class).setup();
            WebviewActivity main = mc.get();
            main.findViewById(R.id.title_menu).performClick();
            // The board popup's content view holds the cell grid as its first child, and the last
            // cell (getCount() - 1) is the settings entry.
            GridView g = (GridView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
            g.getAdapter().getView(g.getCount() - 1, null, g).performClick();
            // Built from the intent that the cell click started, so settings receives exactly what
            // the board sent.
            SettingsActivity st = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            ListView lv = st.findViewById(R.id.settingsListView);
            assertEquals("版本号：1.0.10_release", lv.getAdapter().getItem(0));

            // A subdirectory holding one file; the clearing row must delete the file but keep the
            // directory itself.
            File d = new File(SHContext.getDirectory(DirType.cache), "d");
            d.mkdirs();
            new File(d, "f").createNewFile();
            lv.performItemClick(null, 1, 1);
            assertFalse(new File(d, "f").exists());
            assertTrue(d.exists());
            assertEquals("清理完成", ShadowToast.getTextOfLatestToast());

            // Row 2 only opens a confirmation dialog; nothing is cleared until its button is found
            // by label and clicked.
            lv.performItemClick(null, 2, 2);
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
            assertFalse(PushAgent.getInstance(app).hasAlias("open", "WEIXIN"));
            assertNull(CookieManager.getInstance().getCookie("http://localhost/"));
            assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.webview)).wasClearCacheCalled());
            assertNull(PrefsUtils.loadPrefString(app, "LOGIN_STATE"));
            // Both the main screen and settings must finish, so the next started activity is the
            // fresh launch screen.
            assertTrue(main.isFinishing() && st.isFinishing());
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(LaunchActivity.class.getName(), i.getComponent().getClassName());
            // Grants the same permission set that LaunchActivityTest uses, so setup runs with them
            // held.
            shadowOf(app).grantPermissions(LaunchActivityTest.PERMISSIONS);
            ActivityController<LaunchActivity> lc = Robolectric.buildActivity(LaunchActivity.class, i).setup();
            assertEquals(View.VISIBLE, lc.get().findViewById(R.id.wxlogin).getVisibility());
            lc.destroy();
            mc.destroy();
        } finally {
            s.stop();
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null when the whole tree has none. contentEquals compares against the CharSequence, so
     * styled text still matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof check in the loop condition makes leaf views skip the loop and fall
        // through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
