package com.draterex.base.http;

import org.json.JSONObject;

import java.util.Map;

/**
 * One request to the backend: its address and params, the parse of its answer (0 for success)
 * and the outcome callbacks, which JsonLoader calls on the main thread.
 */
public interface JsonProvider {

    String getURL();

    boolean supportPost();

    String getHttpsCer();

    Map<String, String> getParams();

    void onSuccess();

    void onCancel();

    void onError(int errorCode);

    int parse(JSONObject response);
}
