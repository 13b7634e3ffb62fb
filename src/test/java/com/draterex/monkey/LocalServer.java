/*
 * Starts the JDK HttpServer on a free localhost port when constructed and routes every path to
 * handle. handle records the path, query params and body params as one map in requests, then
 * replies with the body set by answer, or an empty 404. asBackend and asProxy set JVM system
 * properties that send the app's traffic here, and stop clears them and stops the server.
 * idleUntil drives Robolectric's main looper for callbacks posted from worker threads.
 */
package com.draterex.monkey;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for tests: answers set bodies by path (also to requests sent to it as the
 * JVM's proxy) and records each request's params.
 */
public class LocalServer {

    private final HttpServer mServer;
    /**
     * Guarded by its own lock, because handle runs on the server's threads while tests call
     * answer.
     */
    private final Map<String, String> mAnswers = new HashMap<>();
    /**
     * CopyOnWriteArrayList lets a test iterate the list while handler threads add to it.
     */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 takes a free port, and url and asProxy read the actual port back from the server.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public LocalServer answer(String path, String body) {
        synchronized (mAnswers) {
            mAnswers.put(path, body);
        }
        return this;
    }

    public String url(String path) {
        return "http://localhost:" + mServer.getAddress().getPort() + path;
    }

    /** Points the backend's base address at this server. */
    public LocalServer asBackend() {
        System.setProperty("monkey.base.url", url(""));
        return this;
    }

    /** Makes this server the JVM's HTTP proxy, so marketplace addresses reach it. */
    public LocalServer asProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        return this;
    }

    public void stop() {
        System.clearProperty("monkey.base.url");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Stored as an ordinary key, so a request param named "_path" would replace it.
        params.put("_path", exchange.getRequestURI().getPath());
        parse(exchange.getRequestURI().getRawQuery(), params);
        // The body is parsed as form fields, so a body without key=value pairs adds nothing.
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        requests.add(params);
        String body;
        synchronized (mAnswers) {
            // Looks up by path only, so GET and POST get the same answer. For proxied requests the
            // URI is absolute, and getPath still yields just the path.
            body = mAnswers.get(exchange.getRequestURI().getPath());
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no body, while 0 would mean chunked. An
        // unknown path therefore gives a 404 with no body, and an answer of "" gives a 200 with no
        // body.
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs without '=' and pairs with an empty key. Later pairs overwrite
            // earlier ones, so a body value replaces a query value with the same key.
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads hand back to
     * it; fails after a minute.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Allows one minute in total. Each round sleeps 20 ms, then runs whatever is queued on the
        // main looper.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
