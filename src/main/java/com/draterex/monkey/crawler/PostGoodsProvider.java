/*
 * Sends one JSON string, given at construction, as a POST parameter next to device and user
 * fields. It reports the outcome on the "uploadCB" topic, with true from onSuccess and false from
 * onError. parse turns the server's errcode into 0 when it is zero, -5 otherwise, and -1 when it
 * is absent or not an int.
 */
package com.draterex.monkey.crawler;

import com.app.framework.log.NLog;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonProvider;
import com.draterex.base.utils.ContextUtils;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.UrlConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGoodsProvider implements JsonProvider {

    private static final String TAG = PostGoodsProvider.class.getSimpleName();

    private String mJsonString;
    public PostGoodsProvider(String jsonString) {
        mJsonString = jsonString;
    }
    @Override
    public String getURL() {
        return UrlConfig.getPostGoodsListURL();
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
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("json", mJsonString);
        paramsMap.put("mobile_type", "1");
        paramsMap.put("app_version", String.valueOf(ContextUtils.getVersionCode(SHContext.getInstance().getApplicationContext())));
        // Passes an explicit null default, so an unset OPEN_ID puts null into the map.
        paramsMap.put("open_id", PrefsUtils.loadPrefString(SHContext.getInstance().getApplicationContext(), "OPEN_ID", null));
        return paramsMap;
    }


    @Override
    public void onSuccess() {
        NotificationCenter.defaultCenter().publish("uploadCB",true);

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(int errorCode) {
        // The error code is dropped; subscribers only learn that the upload did not succeed.
        NotificationCenter.defaultCenter().publish("uploadCB",false);
    }

    @Override
    public int parse(JSONObject response) {
        int retCode = 0;
        try {
            int errcode = response.getInt("errcode");
            // For example, errcode 3 yields -5.
            retCode = errcode == 0 ? 0 : -5;
        } catch (JSONException e) {
            NLog.printStackTrace(e);
            retCode = -1;
        }
        return retCode;
    }
}
