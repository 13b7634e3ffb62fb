/*
 * Pages through a goods list fetched with GET requests and hands each complete entry to
 * CrawlerUtils.catchSkuFromHtml. One instance holds the paging state across requests. getParams
 * sends mNextPage as page_index. parse advances that counter and records whether more pages
 * remain. onSuccess publishes that flag in a GoodsListEvent so a listener can load the next page
 * with the same instance, while onError publishes an event with hasNext false and the error code.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListProvider implements JsonProvider{

    private static final String TAG = GoodsListProvider.class.getSimpleName();
    /**
     * Stays false until a parse sees errcode 0, so a success event before any such parse reports
     * no further page.
     */
    private boolean mHasNext = false;
    /**
     * Only parse increments this, so a new instance always restarts at page 1.
     */
    private int mNextPage = 1;


    @Override
    public String getURL() {
        return UrlConfig.getGoodsListURL();
    }

    @Override
    public boolean supportPost() {
        return false;
    }

    @Override
    public String getHttpsCer() {
        return null;
    }

    @Override
    public Map<String, String> getParams() {

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("mobile_type", "1");
        paramsMap.put("act", "get_sync_goods_list");
        paramsMap.put("page_index",String.valueOf(mNextPage));
        paramsMap.put("open_id", PrefsUtils.loadPrefString(SHContext.getInstance().getApplicationContext(), "OPEN_ID"));
        paramsMap.put("app_version", "" + ContextUtils.getVersionCode(SHContext.getInstance().getApplicationContext()));
        return paramsMap;
    }

    @Override
    public void onSuccess() {

        GoodsListEvent event = new GoodsListEvent();
        // Zero status and error mark the page as fetched; hasNext alone tells the listener whether
        // to continue.
        event.status = 0;
        event.hasNext = mHasNext;
        event.error   = 0;
        NotificationCenter.defaultCenter().publish(event);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(int i) {
        // A failed page ends the walk like the last page does.
        GoodsListEvent event = new GoodsListEvent();
        event.hasNext = false;
        event.error   = i;
        NotificationCenter.defaultCenter().publish(event);
    }

    @Override
    public int parse(JSONObject response) {
        int retCode = 0;


            try {
                int errcode = response.getInt("errcode");
                // A nonzero errcode returns 0 without touching mHasNext or mNextPage, so the
                // caller sees no failure code and the same page is requested again.
                if(errcode == 0) {
                    NLog.e(TAG,response.toString());
                    // Missing fields default to -1: if both are absent, -1 > -1 is false and the
                    // walk stops; if only cur_page is absent, total_page 5 gives 5 > -1 and
                    // hasNext stays true.
                    int total_page = response.optInt("total_page",-1);
                    int cur_page   = response.optInt("cur_page",-1);
                    mHasNext = total_page > cur_page;
                    NLog.e(TAG,"请求页数："+cur_page+","+total_page);
                    // The counter moves before the items are read, so a page whose result is empty
                    // or malformed still advances the walk.
                    mNextPage++;
                    // Example: after page 100 is parsed, mNextPage becomes 101 and parse returns
                    // -5 without reading that page's items, though mHasNext may already be true.
                    if(mNextPage > 100) {
                        retCode = -5;
                        return retCode;
                    }
                    NLog.e(TAG,response.toString());
                    JSONArray json = response.optJSONArray("result");
                    if(json != null && json.length() > 0) {
                        for(int i = 0;i < json.length();i++) {
                            JSONObject jo = json.getJSONObject(i);
                            GoodsInfo goodsInfo = new GoodsInfo();
                            // Entries missing any of these five keys are skipped without notice.
                            if(jo.has("goods_id") && jo.has("third_id") && jo.has("sku") && jo.has("shop_id") && jo.has("type")) {
                                goodsInfo.goods_id = jo.getString("goods_id");
                                goodsInfo.third_id = jo.getString("third_id");
                                goodsInfo.skuJson  = jo.getString("sku");
                                goodsInfo.shop_id  = jo.getString("shop_id");
                                goodsInfo.type     = jo.getString("type");
                                CrawlerUtils.catchSkuFromHtml(goodsInfo,true);

                            }
                        }
                    }
                }
            }catch (JSONException e) {
                NLog.printStackTrace(e);
                retCode = -1;
            }
        return retCode;
    }
}
