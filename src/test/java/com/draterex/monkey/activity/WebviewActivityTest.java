/*
 * Tests the main web screen and the JavaScript bridge it registers under JS_NAME. Each test builds
 * the activity against a local backend with the WeChat package installed. Tests call the bridge's
 * appclienShare with a numeric type and a data string, then check the effect: timeline share,
 * share board, upload, payments, sku sync, gallery, loading dialog, reload, shop id and logging.
 * board() reads each popup cell's platform keyword so the set of cells offered in each state can
 * be asserted. tearDown destroys the activity, stops the server and clears the static canned pay
 * result.
 */
package com.draterex.monkey.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.alipay.sdk.app.PayTask;
import com.app.framework.notification.NotificationCenter;
import com.app.framework.util.PrefsUtils;
import com.draterex.base.utils.DirType;
import com.draterex.monkey.*;
import com.draterex.monkey.activity.JSAdapter.JavascriptHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.shareboard.SnsPlatform;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Share payload reused by several bridge types; shop_id 3 and goods_id 4 reach the goods share
     * intent.
     */
    private static final String SHARE = "{title:'T',cover:'c',link:'l',desc:'D',share_mul_url:'u',shop_id:3,goods_id:4}";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private LocalServer srv;
    private ActivityController<WebviewActivity> ctl;
    private WebviewActivity act;
    private WebView wv;

    @Before
    public void setUp() throws Exception {
        srv = new LocalServer().asBackend();
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wx);
        act = (ctl = Robolectric.buildActivity(WebviewActivity.class).setup()).get();
        wv = act.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        ctl.destroy();
        srv.stop();
        // The pay result is static, so it is reset here to keep it from leaking into later tests.
        PayTask.setPayResult(null);
    }

    private int reloads() {
        return shadowOf(wv).getReloadInvocations();
    }

    /**
     * Calls the bridge as page script would, then idles the main looper so work the handler posts
     * there runs before the caller asserts.
     */
    private void js(int type, String data) {
        ((JavascriptHandler) shadowOf(wv).getJavascriptInterface(WebviewActivity.JS_NAME)).appclienShare("" + type, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // clicks the cell of key on the last board; gives its keywords
    private String board(String key) {
        // Visits every cell, clicking only the one whose keyword matches while still collecting
        // all keywords. The result lists each one with a trailing comma, and an empty key clicks
        // nothing.
        GridView g = (GridView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        ListAdapter a = g.getAdapter();
        String keys = "";
        for (int i = 0; i < a.getCount(); i++) {
            String k = ((SnsPlatform) a.getItem(i)).mKeyword;
            keys += k + ",";
            if (k.equals(key)) a.getView(i, null, g).performClick();
        }
        return keys;
    }

    private String menu(String key) {
        act.findViewById(R.id.title_menu).performClick();
        return board(key);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Waits until a request with this path has arrived, then returns the first one.
     */
    private Map<String, String> req(String path) throws Exception {
        LocalServer.idleUntil(() -> srv.requests.stream().anyMatch(r -> path.equals(r.get("_path"))));
        return srv.requests.stream().filter(r -> path.equals(r.get("_path"))).findFirst().get();
    }

    /**
     * Writes fixed decoded bytes to a file in the app cache dir and returns its file Uri, for use
     * as image input.
     */
    private Uri png(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        return Uri.fromFile(f);
    }

    @Test
    public void mainScreen() {
        ShadowWebView w = shadowOf(wv);
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertTrue(w.getLastLoadedUrl().startsWith(srv.url("/shop/index.html")));
        // Returning true means the client handles offer URLs itself; the offer id 55 seen here is
        // what share_wx_ex later sends.
        assertTrue(w.getWebViewClient().shouldOverrideUrlLoading(wv, "http://m.1688.com/offer/55.html"));
        w.getWebViewClient().onPageStarted(wv, w.getLastLoadedUrl(), null);
        // The clearWebCache notification must reach the screen and clear the web view cache.
        NotificationCenter.defaultCenter().publish("clearWebCache", null);
        assertTrue(w.wasClearCacheCalled());
        // share_wx_ex is offered because an offer page was seen; it carries ali_id 55 and ali_type
        // 1.
        assertEquals("share_wx_ex,share_refresh,logout,", menu("share_wx_ex"));
        Intent i = next();
        assertEquals("55", i.getStringExtra("ali_id"));
        assertEquals("1", i.getStringExtra("ali_type"));
        menu("share_refresh");
        // share_refresh reloads exactly once; logout opens settings instead of logging out
        // directly.
        assertEquals(1, reloads());
        menu("logout");
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void timelineShare() throws Exception {
        String d = "{title:'T',goods_imgs:['" + png("a.png") + "','" + png("b.png") + "']}";
        js(1, d);
        LocalServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = next();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", i.getComponent().getClassName());
        assertEquals("T", i.getStringExtra("Kdescription"));
        List<Uri> s = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, s.size());
        // The shared files are copies in the app's cache directory and are not empty.
        for (Uri u : s) assertTrue(u.getPath().startsWith(SHContext.getDirectoryPath(DirType.cache)) && new File(u.getPath()).length() > 0);
        js(1, d);
        // A second call with the same data starts no activity.
        assertNull(next());
    }

    @Test
    public void shareBoard() {
        js(2, null);
        // With no data the board offers only refresh and logout. With SHARE it adds four share
        // cells, and the weixin cell sends desc + "\n" + link, here "D\nl".
        assertEquals("share_refresh,logout,", board(""));
        js(2, SHARE);
        assertEquals("weixin,weixin_circle,share_wx_ex,share_url,share_refresh,logout,", board("weixin"));
        assertEquals("D\nl", next().getStringExtra(Intent.EXTRA_TEXT));
        // Type 5 stores the share, so the menu's share_wx_ex opens the goods share with shop 3 and
        // goods 4, and share_url copies link "l".
        js(5, SHARE);
        menu("share_wx_ex");
        Intent i = next();
        assertEquals(3, i.getIntExtra("shop_id", 0));
        assertEquals(4, i.getIntExtra("goods_id", 0));
        menu("share_url");
        assertEquals("l", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Type 16 takes the ids from the URL query; the menu then offers only share_wx_ex,
        // carrying goods 6.
        js(16, "http://h/g?shop_id=5&goods_id=6");
        assertEquals("share_wx_ex,", menu("share_wx_ex"));
        assertEquals(6, next().getIntExtra("goods_id", 0));
        // Type 3 shares at once, with no board, using title T.
        js(3, SHARE);
        assertEquals("T", next().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void upload() throws Exception {
        srv.answer("/api/upload", "{errcode:0,url:'u'}");
        // Type 4 opens a content picker for a result. An OK result uploads with data "d", toasts
        // and reloads once, while a cancel only toasts.
        js(4, "d");
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("a.png")));
        LocalServer.idleUntil(() -> reloads() == 1);
        assertEquals("d", req("/api/upload").get("data"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        js(4, "d");
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("已取消上传", ShadowToast.getTextOfLatestToast());
    }

    /** WeChat pay request; the "pay" rule: 9000 reloads, 6001 toasts, 8000 does neither. */
    @Test
    public void pay() throws Exception {
        // Type 6 turns the JSON into a WeChat PayReq, mapping prepayid to prepayId.
        js(6, "{partnerid:'p',prepayid:'pp',noncestr:'n',timestamp:'1',sign:'s'}");
        assertEquals("pp", ((PayReq) WXAPIFactory.getLastRequest()).prepayId);
        PayTask.setPayResult("resultStatus={9000};memo={};result={}");
        // Type 13 runs the pay call off the main thread, so the test polls for the reload.
        js(13, "{alipayParams:'x'}");
        LocalServer.idleUntil(() -> reloads() == 1);
        PayTask.setPayResult(null);
        js(13, "{alipayParams:'x'}");
        LocalServer.idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        PayTask.setPayResult("resultStatus={8000};memo={};result={}");
        js(13, "{alipayParams:'x'}");
        // Status 8000 adds no toast and no reload, so the sum stays at the earlier reload plus
        // toast, 2. The sleep gives the background call time before the looper is idled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount() + reloads());
    }

    @Test
    public void skuSync() throws Exception {
        // Reports an active Wi-Fi connection before syncing, as the crawler tests also do.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The page's skuMap keys join prop1 and prop2 with an escaped "&gt;"; canBookCount 3 for
        // R/M must replace the stored stock 5.
        srv.asProxy().answer("/offer/77.html", "<script type=\"text/javascript\">var d={iDetailData:{\"skuMap\":{\"R&gt;M\":{\"canBookCount\":3}}}}</script>")
                .answer("/api/goods/sync_upload", "{errcode:0}");
        js(7, "{goods_id:'9',type:'1',third_id:'77',shop_id:'3',sku:'[{prop1:\"R\",prop2:\"M\",stock:5}]'}");
        String json = req("/api/goods/sync_upload").get("json");
        // The posted json is an array whose first object holds its sku list as a JSON string.
        assertEquals(3, new JSONArray(new JSONArray(json).getJSONObject(0).getString("sku")).getJSONObject(0).getInt("stock"));
    }

    @Test
    public void gallery() {
        js(10, "{urllist:['a','b','c'],idx:1}");
        GalleryUrlActivity g = Robolectric.buildActivity(GalleryUrlActivity.class, next()).setup().get();
        TextView t = g.findViewById(R.id.title_text);
        // idx is zero-based and the title one-based: idx 1 of three shows "2/3".
        assertEquals("2/3", t.getText().toString());
        // Two right-to-left swipes: the first goes from 2/3 to 3/3, and the second stays on the
        // last image.
        for (int k = 0; k < 2; k++) {
            View v = g.findViewById(R.id.gallery_img);
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertEquals("3/3", t.getText().toString());
        g = Robolectric.buildActivity(GalleryUrlActivity.class, new Intent().putExtra("urllist", new String[]{"a", "b"}).putExtra("idx", 1)).setup().get();
        assertEquals("2/2", ((TextView) g.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void pageControl() {
        // Type 8 shows the loading dialog and type 9 hides it, recording the offer URL that
        // share_wx_ex then sends as ali_id 66.
        js(8, "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        js(9, "http://m.1688.com/offer/66.html");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        board("share_wx_ex");
        assertEquals("66", next().getStringExtra("ali_id"));
        js(11, "");
        assertEquals(1, reloads());
        js(14, "12");
        assertEquals("12", PrefsUtils.loadPrefString(app, "app_shop_id"));
        js(15, "{shop_id:'7',goods_id:'8'}");
        assertEquals(8, next().getIntExtra("goods_id", 0));
        // Type 1000 writes one file into the log directory.
        js(1000, "log");
        assertEquals(1, SHContext.getDirectory(DirType.log).list().length);
        // Once an offer page has started loading, type 14 no longer changes the saved shop id, so
        // it stays "12".
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://m.1688.com/offer/55.html", null);
        js(14, "13");
        assertEquals("12", PrefsUtils.loadPrefString(app, "app_shop_id"));
    }
}
