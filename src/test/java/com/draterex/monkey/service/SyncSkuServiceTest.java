/*
 * Drives SyncSkuService against a LocalServer that serves the goods list, the offer pages and the
 * upload endpoint. While the service runs, the server's answers change. The test then checks which
 * goods were uploaded, with what sku data, and that tb_goods ends up empty.
 */
package com.draterex.monkey.service;

import static com.draterex.monkey.crawler.CrawlerUtilsTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.draterex.monkey.LocalServer;
import com.draterex.monkey.db.DraterexDBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncSkuServiceTest {

    /**
     * These are the paths of the paged goods list and of the upload endpoint answered by the fake
     * server.
     */
    private static final String LIST = "/api/goods/sync_list", UP = "/api/goods/sync_upload";

    // As LaunchActivity starts it: a stored row whose failed upload waits for the crawl's end, a second start
    // while it pages, two pages crawled, all up, tb_goods empty.
    @Test
    public void syncsAllGoods() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        wifi();
        Intent intent = new Intent(SyncSkuService.ACTION).setPackage(app.getPackageName());
        // The intent carries only ACTION and the package, so the manifest has to resolve it to
        // SyncSkuService.
        assertEquals(SyncSkuService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        DraterexDBHelper db = DraterexDBHelper.getInstance(app);
        // Row g0 is stored before the service starts. The first upload answer is errcode 1, so its
        // upload fails at first.
        db.replace("tb_goods", new String[]{"goodsid", "shopid", "sku", "offshelves", "time"}, new String[]{"g0", "s", "[]", "0", "1"});
        // Page 1 of 2 lists g1 with one Red/XL sku of stock 1. Its offer page reports canBookCount
        // 4 for that sku.
        LocalServer s = new LocalServer().asBackend().asProxy().answer(LIST, q("{'errcode':0,'total_page':2,'cur_page':1,'result':[{'goods_id':'g1',"
                + "'third_id':'1','type':'1','shop_id':'s','sku':[{'prop1':'Red','prop2':'XL','stock':1}]}]}"))
                .answer("/offer/1.html", q("<script type='text/javascript'>var o={iDetailData:{'skuMap':{'Red&gt;XL':{'canBookCount':4}}}};</script>"))
                .answer("/cache/wdetail/5.0/", "宝贝不存在").answer(UP, q("{'errcode':1}"));
        ServiceController<SyncSkuService> c = Robolectric.buildService(SyncSkuService.class, intent).create().startCommand(0, 1);
        JSONObject up = new JSONObject();
        try {
            // Waits until the service has fetched the list at least once, so that it is paging
            // when the second start arrives.
            LocalServer.idleUntil(() -> count(s, LIST) > 0);
            c.startCommand(0, 2);
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("SyncSkuService");
            // After the second start, the last line the service logs reports that it is already
            // running.
            assertEquals("+++++++Running:true", log.get(log.size() - 1).msg);
            LocalServer.idleUntil(() -> {
                for (Map<String, String> r : s.requests) {
                    // Once an offer page has been requested, uploads start to succeed and the list
                    // answers page 2 with g2, which has an empty sku list.
                    if (r.get("_path").startsWith("/offer")) s.answer(UP, q("{'errcode':0}")).answer(LIST, q("{'errcode':0,'total_page':2,'cur_page':2,'result':[{'goods_id':'g2',"
                            + "'third_id':'2','type':'2','shop_id':'s','sku':[]}]}"));
                    JSONArray a = new JSONArray(r.getOrDefault("json", "[]"));
                    // Keys every uploaded good by goods_id. A later upload of the same good
                    // overwrites the earlier entry.
                    for (int i = 0; i < a.length(); i++) up.put(a.getJSONObject(i).getString("goods_id"), a.getJSONObject(i));
                }
                // Done when g2 has been uploaded and no row is left in tb_goods.
                return up.has("g2") && db.queryListMap("select * from tb_goods", null).isEmpty();
            });
        } finally {
            c.destroy();
            s.stop();
        }
        // Exactly two upload requests were made in all.
        assertEquals(2, count(s, UP));
        // g0 keeps sku [], g1's stock becomes 4 from canBookCount in place of 1, and g2 is sent
        // with offshelves 1.
        assertEquals("[] 4 1", up.getJSONObject("g0").getString("sku") + " " + new JSONArray(up.getJSONObject("g1").getString("sku"))
                .getJSONObject(0).getInt("stock") + " " + up.getJSONObject("g2").getString("offshelves"));
    }

    private static long count(LocalServer s, String path) {
        // Each recorded request is a map whose _path entry holds the requested path.
        return s.requests.stream().filter(r -> path.equals(r.get("_path"))).count();
    }
}
