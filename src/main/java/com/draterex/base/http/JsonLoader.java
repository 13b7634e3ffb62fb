/*
 * Runs one HTTP request per load() on a new thread, turns the body into a JSONObject and has the
 * provider parse it. It then reports success, error or cancel on the main thread. mThread names
 * the current load: load() replaces it, cancel() clears it, and an outcome is delivered only while
 * its thread is still current, so a superseded or cancelled load stays silent. mConnection lets
 * cancel(), called from another thread, disconnect a request that is in flight.
 */
package com.draterex.base.http;

import android.os.Handler;
import android.os.Looper;

import com.app.framework.log.NLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs a JsonProvider's request off the main thread: a GET with the params as its query, or a
 * form POST when the provider supports it. The answer is parsed on that worker thread; the
 * outcome callbacks run on the main thread. load() may be called again on the same provider.
 */
public class JsonLoader {

    private static final String TAG = JsonLoader.class.getSimpleName();
    /** The request itself failed: no connection, or an HTTP error status. */
    public static final int ERR_NETWORK = -2;
    /** The answer is no JSON object. */
    public static final int ERR_NOT_JSON = -3;

    private final JsonProvider mProvider;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only while fetch() is running, so that cancel() can disconnect it. It is volatile
     * because cancel() runs on a different thread from the worker.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * The worker whose outcome counts, compared by identity in request() and post(). It is null
     * when no load is pending, after cancel(), and after an outcome has been delivered.
     */
    private volatile Thread mThread;

    public JsonLoader(JsonProvider provider) {
        mProvider = provider;
    }

    /**
     * Each call starts a fresh thread and makes it current. The outcome of an earlier, unfinished
     * load is then dropped, and no onCancel is sent for it.
     */
    public void load() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker passes its own thread so that every later check compares against that
                // exact thread.
                request(Thread.currentThread());
            }
        });
        mThread = thread;
        thread.start();
    }

    /**
     * Clearing mThread first makes the worker's own checks fail, so any outcome it still produces
     * is dropped.
     */
    public void cancel() {
        Thread thread = mThread;
        mThread = null;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        // onCancel is sent only when a load was pending. After an outcome has been delivered,
        // mThread is null, so a late cancel() sends nothing. The null self passed to post() makes
        // the cancel notice run unconditionally.
        if (thread != null) {
            post(null, new Runnable() {
                @Override
                public void run() {
                    mProvider.onCancel();
                }
            });
        }
    }

    private void request(Thread self) {
        String body;
        try {
            body = fetch();
        } catch (IOException e) {
            NLog.e(TAG, "request failed: " + e);
            // Failures to connect and HTTP errors both end here, as ERR_NETWORK.
            finish(self, ERR_NETWORK);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            NLog.e(TAG, "no JSON object: " + body);
            finish(self, ERR_NOT_JSON);
            return;
        }
        // Checked before parse(), so a cancelled or superseded load never reaches the provider. If
        // a cancel lands after this check, post() still drops the outcome.
        if (mThread != self) {
            return;
        }
        // parse() runs on this worker thread, not on the main thread. It returns 0 for success;
        // any other value is passed to onError unchanged. For example, a parse returning -1 gives
        // onError(-1).
        finish(self, mProvider.parse(json));
    }

    private void finish(Thread self, final int code) {
        post(self, new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    mProvider.onSuccess();
                } else {
                    mProvider.onError(code);
                }
            }
        });
    }

    /**
     * Posts an outcome to the main thread; one of a cancelled load (self no longer current) is
     * dropped.
     */
    private void post(final Thread self, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null self marks the cancel notice. A thread-bound outcome runs only while its
                // thread is still current.
                if (self == null || mThread == self) {
                    if (self != null) {
                        // Clearing mThread marks the load as finished, so a later cancel() sends
                        // no onCancel.
                        mThread = null;
                    }
                    runnable.run();
                }
            }
        });
    }

    private String fetch() throws IOException {
        // The params are encoded once and used either as the query string (GET) or as the request
        // body (POST).
        String query = encode(mProvider.getParams());
        boolean post = mProvider.supportPost();
        String url = mProvider.getURL();
        // For GET, the query is joined with '&' when the address already has '?'. For example,
        // .../api/version with a=1 becomes .../api/version?a=1. An empty query leaves the address
        // unchanged.
        if (!post && query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        mConnection = connection;
        try {
            // Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            // Any status of 400 or above becomes an IOException, which request() reports as
            // ERR_NETWORK.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            // Runs whether reading succeeded or threw, so mConnection never outlives fetch().
            connection.disconnect();
            mConnection = null;
        }
    }

    /**
     * Reads a stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is read in 8 KB chunks until read() returns -1.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Builds form-encoded text in the map's iteration order. Entries with a null value are
     * skipped, and a null or empty map gives "". For example, {a: "x y", b: null} gives "a=x+y",
     * because URLEncoder turns a space into '+'.
     */
    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
