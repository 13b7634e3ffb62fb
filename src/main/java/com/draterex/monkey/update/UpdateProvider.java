/*
 * Supplies the request and response handling for the app version check through the JsonProvider
 * interface. It posts fixed parameters plus the installed version code and the stored open id to
 * the update URL. parse copies the response fields into one shared UpdateState, and onSuccess
 * publishes that same instance through NotificationCenter with status GET_SUCCESS. Cancel and
 * error instead publish a fresh state that carries only a status.
 */
package com.draterex.monkey.update;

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

public class UpdateProvider implements JsonProvider {

	private static final String TAG = UpdateProvider.class.getSimpleName();
	UpdateState mUpdateState = new UpdateState();
	
	@Override
	public String getURL() {
		return UrlConfig.getUpdateURL();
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
		HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("version", "100");
        paramsMap.put("act", "get_version");
        paramsMap.put("mobile_type", "1");
        paramsMap.put("app_version_num", String.valueOf(ContextUtils.getVersionCode(SHContext.getInstance().getApplicationContext())));
        paramsMap.put("open_id", PrefsUtils.loadPrefString(SHContext.getInstance().getApplicationContext(), "OPEN_ID"));
        return paramsMap;
	}

	@Override
	public void onSuccess() {
		mUpdateState.status = UpdateState.GET_SUCCESS;
		NotificationCenter.defaultCenter().publish(mUpdateState);
	}

	@Override
	public void onCancel() {
		UpdateState updateState = new UpdateState();
		updateState.status = UpdateState.GET_CANCEL;
		NotificationCenter.defaultCenter().publish(updateState);
	}

	@Override
	public void onError(int err) {
		UpdateState updateState = new UpdateState();
		updateState.status = UpdateState.GET_FAIL;
		NotificationCenter.defaultCenter().publish(updateState);
	}

	@Override
	public int parse(JSONObject obj) {
		// Returns 0 only when errcode is 0 and all five fields parse, and a nonzero errcode
		// returns -1 without touching the state. A missing field throws JSONException and also
		// gives -1, but fields assigned before it stay changed: for example, errcode 0 with no
		// download_url updates the version fields and still returns -1.
		int result = -1;
		try {
            NLog.e(TAG, "obj = %s", obj.toString());
			int err = obj.getInt("errcode");
			if(err == 0){
				mUpdateState.app_version_show = obj.getString("app_version_show");
				mUpdateState.app_version = obj.getInt("app_version_num");
				mUpdateState.has_new_version = obj.getInt("has_new_version");
				mUpdateState.download_url = obj.getString("download_url");
				mUpdateState.errmsg = obj.getString("errmsg");
				result = 0;
			}
		} catch (JSONException e) {
			NLog.printStackTrace(e);
		}
		return result;
	}
	
	
}
