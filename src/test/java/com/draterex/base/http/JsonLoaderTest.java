/*
 * Runs JsonLoader against a LocalServer with a Provider that records which callback fired and
 * whether parse ran off the main thread. It covers GET and POST with their params reaching the
 * server, the errcode from parse becoming the error code, distinct negative codes for a non-JSON
 * body and for a 404, and cancel.
 */
package com.draterex.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.draterex.monkey.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonLoaderTest {

    private LocalServer server;

    /** Records the outcome; parse answers the errcode. */
    private class Provider implements JsonProvider {
        final String path;
        final boolean post;
        String outcome;
        boolean parsedOffMain;

        Provider(String path, boolean post) {
            this.path = path;
            this.post = post;
        }

        public String getURL() { return server.url(path); }
        public boolean supportPost() { return post; }
        public String getHttpsCer() { return null; }
        /**
         * The value contains a space, so the assertion below checks that params are encoded on
         * send and decoded by the server intact.
         */
        public Map<String, String> getParams() { return Map.of("k", "v 1"); }
        public void onSuccess() { outcome = "success"; }
        public void onCancel() { outcome = "cancel"; }
        public void onError(int code) { outcome = "error" + code; }
        public int parse(JSONObject response) {
            parsedOffMain = Looper.myLooper() != Looper.getMainLooper();
            // Returns 9 when errcode is absent. For example, "{\"errcode\":7}" returns 7, which
            // the loader reports as "error7".
            return response.optInt("errcode", 9);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().answer("/ok", "{\"errcode\":0}").answer("/bad", "{\"errcode\":7}")
                .answer("/text", "not json");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Provider load(String path, boolean post) throws Exception {
        Provider provider = new Provider(path, post);
        new JsonLoader(provider).load();
        // Idles the main looper while waiting, because the callbacks arrive on the main thread.
        LocalServer.idleUntil(() -> provider.outcome != null);
        return provider;
    }

    @Test
    public void getAndPostSucceedWithParamsSent() throws Exception {
        Provider get = load("/ok", false);
        assertEquals("success", get.outcome);
        assertTrue(get.parsedOffMain);
        assertEquals("success", load("/ok", true).outcome);
        // Expects one request each from the GET and the POST. The server merges query and body
        // params into the same map, so both carry k.
        assertEquals(2, server.requests.size());
        for (Map<String, String> request : server.requests) {
            assertEquals("v 1", request.get("k"));
        }
    }

    @Test
    public void errorsGiveTheParseCodeOrANegativeOne() throws Exception {
        assertEquals("error7", load("/bad", false).outcome);
        String notJson = load("/text", false).outcome;
        String missing = load("/missing", true).outcome;
        // Both codes must be negative yet different, so the loader tells an unparsable body apart
        // from a failed HTTP answer.
        assertTrue(notJson, notJson.startsWith("error-"));
        assertTrue(missing, missing.startsWith("error-"));
        assertNotEquals(notJson, missing);
    }

    @Test
    public void cancelCallsOnCancelAndDropsTheAnswer() throws Exception {
        Provider provider = new Provider("/ok", false);
        JsonLoader loader = new JsonLoader(provider);
        loader.load();
        // Cancels right after load. The sleep and extra idle below give a late success time to
        // overwrite the outcome, so a final "cancel" shows the answer was dropped.
        loader.cancel();
        LocalServer.idleUntil(() -> provider.outcome != null);
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", provider.outcome);
    }
}
