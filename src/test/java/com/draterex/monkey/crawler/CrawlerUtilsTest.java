/*
 * Tests the goods crawler against a local server acting as both backend and proxy. syncSingleGoods
 * fetches an offer page or item API, merges live stock and prices into the stored sku list and
 * returns a JSON array. GoodsListProvider pages the backend's goods list and crawls each entry,
 * and PostGoodsProvider uploads results and reports through a topic. Every test starts with Wi-Fi
 * reported connected, and q turns single quotes into double quotes so fixtures can be written
 * inline.
 */
package com.draterex.monkey.crawler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.framework.notification.*;
import com.draterex.base.http.JsonLoader;
import com.draterex.monkey.LocalServer;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CrawlerUtilsTest {

    private LocalServer s;

    /**
     * Sets a connected Wi-Fi network as the shadow connectivity manager's active network.
     */
    public static void wifi() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws Exception {
        wifi();
        s = new LocalServer().asBackend().asProxy();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    public static String q(String t) {
        return t.replace('\'', '"');
    }

    /**
     * Returns the first object of the result array, or null when syncSingleGoods gives null.
     */
    private JSONObject sync(String type, String id, String sku) throws Exception {
        GoodsInfo g = new GoodsInfo();
        g.type = type;
        g.third_id = id;
        g.skuJson = q(sku);
        String r = CrawlerUtils.syncSingleGoods(g);
        return r == null ? null : new JSONArray(r).getJSONObject(0);
    }

    // 1688: a found sku's stock and prices, a new sku, "均码" for no prop2; offline widget; no data script.
    @Test
    public void ali() throws Exception {
        // Page 1 carries skuMap keys "prop1&gt;prop2", and "Green" has no prop2; page 2 holds only
        // the offline widget, and page 3 holds neither.
        s.answer("/offer/1.html", q("<script type='text/javascript'>var o={iDetailData:{'skuMap':{'Red&gt;XL':{'canBookCount':5,"
                + "'price':'10','discountPrice':'9'},'Blue&gt;L':{'canBookCount':3},'Green':{'canBookCount':2}},'priceRange':'9-10'}};</script>"))
                .answer("/offer/2.html", q("<div class='widget-custom offerdetail_ditto_offline'></div>"))
                .answer("/offer/3.html", "<p>x</p>");
        // Stored "red"/"xl" still match "Red&gt;XL", taking stock 5 and both prices. "Green"/"均码"
        // matches key "Green" with stock 2, and the unstored Blue/L is appended with sku_id "0".
        // The page is on shelf with offshelves 0 and priceRange "9-10".
        String old = "[{'prop1':'red','prop2':'xl','stock':1,'sku_id':'7'},{'prop1':'Green','prop2':'均码','stock':1}]";
        JSONObject r = sync("1", "1", old);
        assertEquals(q("[{'prop1':'red','prop2':'xl','stock':5,'sku_id':'7','found':true,'discountPrice':'9','price':'10'},"
                + "{'prop1':'Green','prop2':'均码','stock':2,'found':true},{'prop1':'Blue','prop2':'L','sku_id':'0','stock':3,'found':true}]"),
                r.getString("sku"));
        assertEquals("0 9-10", r.getString("offshelves") + " " + r.getString("priceRange"));
        // The offline page gives offshelves "1" and returns the stored sku list unchanged.
        r = sync("1", "2", old);
        assertEquals("1" + q(old), r.getString("offshelves") + r.getString("sku"));
        assertNull(sync("1", "3", old));
    }

    // Taobao: "pid:v1;pid:v2" names prop2 then prop1; buySupport "false" is off the shelf.
    @Test
    public void taobao() throws Exception {
        // Dynamic data that the API nests as a quoted string inside apiStack. Quantity 7 becomes
        // the stock, price 39 fills both price and discountPrice, and buySupport "false" sets
        // offshelves "1".
        String in = q("{'data':{'skuModel':{'skus':{'s1':{'quantity':'7','priceUnits':[{'price':'39'}]}}},"
                + "'itemControl':{'unitControl':{'buySupport':'false'}}}}");
        s.answer("/cache/wdetail/5.0/", q("{'data':{'extras':{'defDyn':'{}'},'skuModel':{'skuProps':[{'values':[{'valueId':'1','name':'XL'}]},"
                + "{'values':[{'valueId':'2','name':'Red'}]}],'ppathIdmap':{'20509:1;1627207:2':'s1'}},'apiStack':[{'value':")
                + JSONObject.quote(in) + "}]}}");
        JSONObject r = sync("2", "5", "[{'prop1':'Red','prop2':'XL','stock':1}]");
        assertEquals(q("1[{'prop1':'Red','prop2':'XL','stock':7,'discountPrice':'39','price':'39','found':true}]"),
                r.getString("offshelves") + r.getString("sku"));
    }

    // Paging: hasNext from total/cur page, an entry missing a key is not crawled, stop past page 100.
    @Test
    public void goodsList() throws Exception {
        // Records hasNext from each published GoodsListEvent.
        List<Boolean> next = new ArrayList<>();
        Subscriber<GoodsListEvent> sub = e -> next.add(e.hasNext);
        NotificationCenter.defaultCenter().subscribe(GoodsListEvent.class, sub);
        GoodsListProvider p = new GoodsListProvider();
        // Page 2 of 3 gives hasNext true. Entry a has no shop_id, so only b's offer 9 is crawled,
        // which makes exactly one request.
        assertEquals(0, p.parse(new JSONObject(q("{'errcode':0,'total_page':3,'cur_page':2,'result':[{'goods_id':'a','third_id':'8',"
                + "'type':'1','sku':'[]'},{'goods_id':'b','third_id':'9','type':'1','sku':'[]','shop_id':'s'}]}"))));
        p.onSuccess();
        JSONObject last = new JSONObject(q("{'errcode':0,'total_page':3,'cur_page':3}"));
        // The first parse plus these 98 make 99, after which page_index reads "100" and the next
        // parse returns -5.
        for (int i = 2; i < 100; i++) assertEquals(0, p.parse(last));
        // cur_page equals total_page here, so this event carries hasNext false.
        p.onSuccess();
        NotificationCenter.defaultCenter().unsubscribe(GoodsListEvent.class, sub);
        assertEquals("[true, false]", next.toString());
        assertEquals(1, s.requests.size());
        assertEquals("/offer/9.html", s.requests.get(0).get("_path"));
        assertEquals("100", p.getParams().get("page_index"));
        assertEquals(-5, p.parse(last));
    }

    // A nonzero errcode of the upload answer reaches "uploadCB" as false.
    @Test
    public void postErrcode() throws Exception {
        // The upload answer carries errcode 3.
        s.answer("/api/goods/sync_upload", "{\"errcode\":3}");
        List<Object> cb = new ArrayList<>();
        TopicSubscriber<Object> sub = (t, d) -> cb.add(d);
        NotificationCenter.defaultCenter().subscribe("uploadCB", sub);
        // The load runs asynchronously; the test waits for the callback and unsubscribes in
        // finally even if the wait fails.
        new JsonLoader(new PostGoodsProvider("[]")).load();
        try {
            LocalServer.idleUntil(() -> !cb.isEmpty());
        } finally {
            NotificationCenter.defaultCenter().unsubscribe("uploadCB", sub);
        }
        // The callback carries false, and the posted json is the "[]" given to the provider.
        assertEquals("false[]", cb.get(0) + s.requests.get(0).get("json"));
    }
}
