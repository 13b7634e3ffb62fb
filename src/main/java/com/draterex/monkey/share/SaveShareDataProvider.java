/*
 * Builds a POST request that uploads the user's chosen share content for one item. getURL gives
 * the endpoint, and getParams turns the ShareData passed to the constructor into string form
 * fields, adding the client type, the app version code and a stored open id. The reply is never
 * read: parse returns 0 and the callbacks are empty.
 */
package com.draterex.monkey.share;

import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonProvider;
import com.draterex.base.utils.ContextUtils;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.UrlConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveShareDataProvider implements JsonProvider {

    private static final String TAG = SaveShareDataProvider.class.getSimpleName();

    ShareData mShareData;

    public SaveShareDataProvider(ShareData shareData) {

        this.mShareData = shareData;
    }

    @Override
    public int parse(JSONObject j) {

        return 0;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public String getURL() {

        return UrlConfig.saveShareDataURL();
    }

    @Override
    public boolean supportPost() {

        return true;
    }

    @Override
    public void onError(int errCode) {


    }

    @Override
    public String getHttpsCer() {

        return null;
    }

    @Override
    public Map<String, String> getParams() {

        HashMap<String, String> params = new HashMap<>();
        params.put("goods_id",""+mShareData.goods_id);
        params.put("goods_shop_id", ""+mShareData.goods_shop_id);
        params.put("client_type", "android");
        // The int ids are turned into text by string concatenation, and a null title is sent as
        // the literal text "null".
        params.put("title", ""+mShareData.title);
        // The selected image list goes out as one JSON array string, so two URLs a and b are sent
        // as ["a","b"].
        JSONArray goods_imgs = new JSONArray(mShareData.mSelectedImg);
        params.put("goods_imgs", goods_imgs.toString());
        params.put("app_version_num", String.valueOf(ContextUtils.getVersionCode(SHContext.getInstance().getApplicationContext())));
        params.put("open_id", PrefsUtils.loadPrefString(SHContext.getInstance().getApplicationContext(), "OPEN_ID"));

        return params;
    }
}
