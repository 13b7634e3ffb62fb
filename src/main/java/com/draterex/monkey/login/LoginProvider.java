/*
 * A JsonProvider for the login request. It POSTs to UrlConfig.getLoginURL with the WeChat profile
 * fields plus id and type. parse reads the reply and stores the error message or the login state
 * in fields. onSuccess and onError build their LoginState from those fields, so the values they
 * publish come from parse. parse also saves the open id to preferences.
 */
package com.draterex.monkey.login;

import com.app.framework.log.NLog;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonProvider;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in to the backend with the WeChat id and profile. The outcome is published as a
 * LoginState: LOGIN_SUCCESS with the login state, LOGIN_FAIL with a message, or LOGIN_CANCEL.
 */
public class LoginProvider implements JsonProvider {

    private static final String TAG = LoginProvider.class.getSimpleName();

    private String mId;
    private int mType;
    private Map<String, String> mWxUserData;
    private String mLoginState;
    private String mErrMsg;

    public LoginProvider(String id, int type, Map<String, String> wxUserData) {
        mId = id;
        mType = type;
        mWxUserData = wxUserData;
    }

    @Override
    public String getURL() {
        return UrlConfig.getLoginURL();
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
        Map<String, String> params = new HashMap<>();
        if (mWxUserData != null) {
            // Adds the profile first, so id and type override any same-named keys in it.
            params.putAll(mWxUserData);
        }
        params.put("id", mId);
        params.put("type", String.valueOf(mType));
        return params;
    }

    @Override
    public void onSuccess() {
        LoginState state = new LoginState();
        state.status = LoginState.LOGIN_SUCCESS;
        state.data = mLoginState;
        NotificationCenter.defaultCenter().publish(state);
    }

    @Override
    public void onCancel() {
        LoginState state = new LoginState();
        state.status = LoginState.LOGIN_CANCEL;
        NotificationCenter.defaultCenter().publish(state);
    }

    @Override
    public void onError(int errorCode) {
        LoginState state = new LoginState();
        state.status = LoginState.LOGIN_FAIL;
        // Falls back to the network message whenever no errmsg was stored. That covers a failed
        // request, a JSON error in parse, and a nonzero errcode sent without errmsg, since
        // optString then gives null.
        state.errMsg = mErrMsg != null ? mErrMsg : "登录失败，请检查网络";
        NotificationCenter.defaultCenter().publish(state);
    }

    @Override
    public int parse(JSONObject response) {
        try {
            // getInt throws when errcode is missing, and the catch below turns that into -1.
            int errcode = response.getInt("errcode");
            if (errcode != 0) {
                mErrMsg = response.optString("errmsg", null);
                return errcode;
            }
            // The open id is saved before login_state is read. A reply that has open_id but lacks
            // login_state therefore leaves OPEN_ID stored while parse returns -1.
            PrefsUtils.savePrefString(SHContext.getInstance().getApplicationContext(), "OPEN_ID", response.getString("open_id"));
            mLoginState = response.getString("login_state");
            return 0;
        } catch (JSONException e) {
            NLog.printStackTrace(e);
            return -1;
        }
    }
}
