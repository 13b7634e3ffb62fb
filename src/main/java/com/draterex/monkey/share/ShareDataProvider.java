/*
 * Builds a GET-style request for one item's share data and turns the reply into a ShareData. The
 * constructor stores the shop and item ids that getParams sends, and creates the single ShareData
 * this provider fills. parse copies fields from the JSON reply into it and returns 0 or -1. Each
 * of onSuccess, onCancel and onError stamps a status on that same object and publishes it on the
 * default NotificationCenter.
 */
package com.draterex.monkey.share;

import com.app.framework.log.NLog;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.http.JsonProvider;
import com.draterex.base.utils.ContextUtils;
import com.draterex.monkey.SHContext;
import com.draterex.monkey.UrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDataProvider implements JsonProvider {

    private static final String TAG = ShareDataProvider.class.getSimpleName();

    String shop_id = "";
    String goods_id = "";

    /**
     * There is one instance per provider: parse writes into it and every callback publishes this
     * same object. If the provider is reused, fields from an earlier reply stay set when a later
     * reply lacks those keys.
     */
    ShareData mShareData;

    public ShareDataProvider(String shop_id, String goods_id) {

        this.shop_id = shop_id;
        this.goods_id = goods_id;

        mShareData = new ShareData();
    }

    @Override
    public int parse(JSONObject j) {

        // Returns 0 only when errcode is 0 and every present block parses. A nonzero errcode gives
        // -1, and so does any JSONException, such as a missing errcode or result.
        int res = -1;
        try {
            NLog.e(TAG, "obj = %s", j.toString());
            int errorCode = j.getInt("errcode");
            if (errorCode != 0) {

                res = -1;
            } else {

                JSONObject result = j.getJSONObject("result");
                // Each top-level key is optional. When a key is absent, its field keeps its old
                // value, which is null, or 0 for the two ids.
                if (result.has("art_no")) {

                    mShareData.art_no = result.getString("art_no");
                }

                if (result.has("tags")) {

                    mShareData.tags = result.getString("tags");
                }

                if (result.has("title")) {

                    mShareData.title = result.getString("title");
                }

                if (result.has("goods_shop_id")) {

                    mShareData.goods_shop_id = result.getInt("goods_shop_id");
                }

                if (result.has("goods_id")) {

                    mShareData.goods_id = result.getInt("goods_id");
                }

                if (result.has("share")) {

                    // Inside share, take_price and each goods_props entry, every key read here is
                    // required. If one is missing, a JSONException is thrown and parse returns -1,
                    // but the fields copied earlier in this pass stay set on mShareData.
                    JSONObject share = result.getJSONObject("share");
                    ShareData.ShareURLData data = new ShareData.ShareURLData();
                    data.cover = share.getString("cover");
                    data.desc =  share.getString("desc");
                    data.link =  share.getString("link");
                    data.title =  share.getString("title");

                    mShareData.share = data;
                }

                if (result.has("take_price")) {

                    JSONObject take_price = result.getJSONObject("take_price");
                    ShareData.TakePrice takePrice = new ShareData.TakePrice();
                    takePrice.title = take_price.getString("title");
                    takePrice.value = take_price.getString("value");

                    mShareData.take_price = takePrice;
                }

                if (result.has("goods_props")) {

                    JSONArray goods_props = result.getJSONArray("goods_props");
                    ArrayList<ShareData.GoodsProps> goodsProps = new ArrayList<>();
                    for (int i=0; i<goods_props.length(); i++) {

                        ShareData.GoodsProps gp = new ShareData.GoodsProps();
                        gp.checked = goods_props.getJSONObject(i).getBoolean("checked");
                        gp.title = goods_props.getJSONObject(i).getString("title");
                        gp.value = goods_props.getJSONObject(i).getString("value");

                        goodsProps.add(gp);
                    }

                    mShareData.goods_props = goodsProps;
                }

                if (result.has("goods_imgs_source")) {

                    JSONArray goods_imgs_source = result.getJSONArray("goods_imgs_source");
                    ArrayList<String> goods_imgs = new ArrayList<>();
                    for (int i=0; i<goods_imgs_source.length(); i++) {

                        goods_imgs.add(goods_imgs_source.getString(i));
                    }

                    mShareData.goods_imgs_source = goods_imgs;
                }

                if (result.has("detail_imgs")) {

                    JSONArray detail_imgs = result.getJSONArray("detail_imgs");
                    ArrayList<String> det_imgs = new ArrayList<>();
                    for (int i=0; i<detail_imgs.length(); i++) {

                        det_imgs.add(detail_imgs.getString(i));
                    }

                    mShareData.detail_imgs = det_imgs;
                }

                res = 0;
            }

        } catch (JSONException e) {
            NLog.printStackTrace(e);
            res = -1;
        }

        return res;
    }

    @Override
    public void onSuccess() {

        // The status must be set before publishing, because the same object is sent out on
        // success, cancel and error, and listeners read status to tell which happened.
        mShareData.status = ShareData.GET_SUCCESS;
        NotificationCenter.defaultCenter().publish(mShareData);
    }

    @Override
    public void onCancel() {

        mShareData.status = ShareData.GET_CANCEL;
        NotificationCenter.defaultCenter().publish(mShareData);
    }

    @Override
    public String getURL() {

        return UrlConfig.getShareDataURL();
    }

    @Override
    public boolean supportPost() {

        return false;
    }

    @Override
    public void onError(int errCode) {

        mShareData.status = ShareData.GET_FAIL;
        NotificationCenter.defaultCenter().publish(mShareData);
    }

    @Override
    public String getHttpsCer() {

        return null;
    }

    @Override
    public Map<String, String> getParams() {

        // shop_id is sent twice, once as shop_id and once as goods_shop_id. For example, new
        // ShareDataProvider("12", "345") sends goods_id=345, shop_id=12 and goods_shop_id=12, plus
        // the app version code and the stored open id.
        HashMap<String, String> params = new HashMap<>();
        params.put("goods_id",goods_id);
        params.put("shop_id", shop_id);
        params.put("goods_shop_id", shop_id);
        params.put("app_version_num", String.valueOf(ContextUtils.getVersionCode(SHContext.getInstance().getApplicationContext())));
        params.put("open_id", PrefsUtils.loadPrefString(SHContext.getInstance().getApplicationContext(), "OPEN_ID"));

        return params;
    }
}
