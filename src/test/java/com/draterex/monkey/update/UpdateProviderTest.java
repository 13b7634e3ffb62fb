/*
 * Covers the update flow from start to finish. Opening WebviewActivity asks the LocalServer
 * backend for the version, shows an update dialog, and on confirm queues a DownloadManager
 * download. When the completion broadcast arrives, the installer is started. A separate test
 * checks that parse rejects bad replies.
 */
package com.draterex.monkey.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.draterex.base.utils.DirType;
import com.draterex.monkey.LocalServer;
import com.draterex.monkey.R;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.activity.WebviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {

    // Main screen opens → dialog → download into the app folder → installer on completion.
    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // has_new_version 1 causes the dialog to be shown, with app_version_show as the version
        // and errmsg as the message.
        LocalServer s = new LocalServer().asBackend().answer("/api/version", "{\"errcode\":0,\"app_version_show\":\"2.0\","
                + "\"app_version_num\":20,\"has_new_version\":1,\"download_url\":\"http://localhost/a.apk\",\"errmsg\":\"new\"}");
        try {
            // Setting up the activity is what starts the version request. No explicit call is
            // made.
            ActivityController<WebviewActivity> c = Robolectric.buildActivity(WebviewActivity.class).setup();
            // The request and the dialog come asynchronously, so the test waits until a dialog
            // exists.
            LocalServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog d = ShadowDialog.getLatestDialog();
            // The first request the server receives carries act=get_version.
            assertEquals("get_version", s.requests.get(0).get("act"));
            assertEquals("2.0", ((TextView) d.findViewById(R.id.update_version)).getText().toString());
            assertEquals("new", ((TextView) d.findViewById(R.id.update_msg)).getText().toString());
            // Confirming closes the update dialog and opens a second dialog that is still showing.
            d.findViewById(R.id.update_confirm).performClick();
            assertFalse(d.isShowing());
            assertNotSame(d, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            // The download manager's first queued request must target turedian.apk in the app
            // directory and fetch download_url.
            DownloadManager.Request r = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
            File f = new File(SHContext.getDirectory(DirType.app), "turedian.apk");
            assertEquals(Uri.fromFile(f), shadowOf(r).getDestination());
            assertEquals("http://localhost/a.apk", shadowOf(r).getUri().toString());
            // Creates the file the download would have written before completion is announced.
            f.createNewFile();
            // Announces completion of download id 0.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            Intent[] i = new Intent[1];
            // The array works as a holder because the lambda can only capture an effectively final
            // variable.
            LocalServer.idleUntil(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, i[0].getAction());
            assertEquals(Uri.fromFile(f), i[0].getData());
            // The installer is opened with ACTION_VIEW on the file, typed as an Android package
            // archive.
            assertEquals("application/vnd.android.package-archive", i[0].getType());
            c.destroy();
            // Destroying the activity unregisters its download-complete receiver.
            assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        } finally {
            s.stop();
        }
    }

    /**
     * errcode 1 makes parse return -1, and so does a reply with no download_url.
     */
    @Test
    public void parseRejectsErrorAndMissingField() throws Exception {
        UpdateProvider p = new UpdateProvider();
        assertEquals(-1, p.parse(new JSONObject("{\"errcode\":1,\"app_version_show\":\"2\",\"app_version_num\":2,"
                + "\"has_new_version\":1,\"download_url\":\"u\",\"errmsg\":\"m\"}")));
        assertEquals(-1, p.parse(new JSONObject("{\"errcode\":0,\"app_version_show\":\"2\",\"app_version_num\":2,"
                + "\"has_new_version\":1,\"errmsg\":\"m\"}")));
    }
}
