/*
 * Exercises the goods share screen against a local server. The screen loads goods either from the
 * backend's share API or by scraping an offer page and its description script through the proxy,
 * then shows the title, price, property checkboxes and an image grid. open waits until the scroll
 * view turns visible, which these tests take as loading being done. Each test then walks the share
 * board, the multi-image timeline share, or the picker with its nine-image cap. tearDown stops the
 * server and clears the saved goods_props preference, so no test sees another's choices.
 */
package com.draterex.monkey.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.app.framework.util.PrefsUtils;
import com.draterex.monkey.LocalServer;
import com.draterex.monkey.R;
import com.draterex.monkey.umeng.UMActionBoardUser;
import com.tcl.common.imageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ShareActivity a;

    /**
     * Every test assigns server (through openBackend or directly), so stop() here always has a
     * target.
     */
    @After
    public void tearDown() {
        server.stop();
        PrefsUtils.savePrefString(app, "goods_props", null);
    }

    private void open(Intent i) throws Exception {
        // setClass lets callers pass an intent holding only extras; the field a is what v()
        // searches.
        a = Robolectric.buildActivity(ShareActivity.class, i.setClass(app, ShareActivity.class)).setup().get();
        LocalServer.idleUntil(() -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
    }

    private void openBackend() throws Exception {
        server = new LocalServer().asBackend();
        // Canned answer in relaxed JSON: nine source images, one detail image, and two props with
        // A checked and B unchecked.
        server.answer("/api/share/get", "{errcode:0,result:{tags:'t',title:'Shirt',goods_id:7,"
                + "share:{title:'S',desc:'D',link:'http://x/l',cover:'http://x/c'},take_price:{title:'P',value:'9'},"
                + "goods_props:[{checked:true,title:'A',value:'a1'},{checked:false,title:'B',value:'b1'}],"
                + "goods_imgs_source:['/1','/2','/3','/4','/5','/6','/7','/8','/9'],detail_imgs:['/d']}}");
        // Shop 5 and goods 7 must reach the request parameters, as backendShowsGoods asserts.
        open(new Intent().putExtra("shop_id", 5).putExtra("goods_id", 7));
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    /**
     * Returns the intent of the activity the click started, or null when none was started.
     */
    private Intent click(View view) {
        view.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Writes a one-byte file where the image loader's disk cache keeps url, so the screen treats
     * that image as cached. Multi-share sends only cached images, which is why one cached URL
     * yields a stream list of size 1.
     */
    private static void cache(String url) throws Exception {
        File f = ImageLoader.getInstance().getDiscCache().get(url);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[1]);
    }

    /**
     * Each call clicks share_url to reopen the board, so every cell is clicked on a fresh popup.
     */
    private View cell(int i) {
        v(R.id.share_url).performClick();
        GridView g = (GridView) ((UMActionBoardUser) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        return g.getAdapter().getView(i, null, g);
    }

    private static View item(GridView g, int i) {
        return g.getAdapter().getView(i, null, g);
    }

    /**
     * Picker cells show img_selected only while that image is chosen.
     */
    private static boolean marked(GridView g, int i) {
        return item(g, i).findViewById(R.id.img_selected).getVisibility() == View.VISIBLE;
    }

    /**
     * A null convertView makes the adapter build a new row, so the checkbox reflects the adapter's
     * current state.
     */
    private boolean checked(int i) {
        ListView l = v(R.id.listView);
        return ((CheckBox) l.getAdapter().getView(i, null, l).findViewById(R.id.cbBox)).isChecked();
    }

    @Test
    public void backendShowsGoods() throws Exception {
        // The saved list, not the backend's checked flags, decides the checkboxes. With "b;", A
        // (checked by the backend) shows unchecked and B shows checked.
        PrefsUtils.savePrefString(app, "goods_props", "b;");
        openBackend();
        assertEquals("7", server.requests.get(0).get("goods_id"));
        assertEquals("5", server.requests.get(0).get("shop_id"));
        assertEquals("Shirt", ((TextView) v(R.id.goods_title)).getText().toString());
        assertEquals("¥9", ((TextView) v(R.id.buyPriceVal)).getText().toString());
        assertFalse(checked(0));
        assertTrue(checked(1));
        GridView grid = v(R.id.share_imgs);
        // Tapping image 1 opens the gallery at idx 1 with all nine URLs, the ninth being "/9".
        grid.performItemClick(null, 1, 1);
        Intent g = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryUrlActivity.class.getName(), g.getComponent().getClassName());
        assertEquals(1, g.getIntExtra("idx", 0));
        assertEquals("/9", g.getStringArrayExtra("urllist")[8]);
        View title = v(R.id.goods_title);
        title.requestFocus();
        // A down event 20 pixels below the title, inside the scroll area, must take focus away
        // from the title.
        v(R.id.se).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1, title.getBottom() + 20, 0));
        assertFalse(title.hasFocus());
    }

    @Test
    public void boardSharesAndCopies() throws Exception {
        // Installs the package that the timeline share targets, so the screen finds it present.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(pi);
        openBackend();
        // Cell 1 shares the text desc + "\n" + link, title S and the cover URL, then closes the
        // board.
        Intent s = click(cell(1));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("D\nhttp://x/l", s.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("S", s.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("http://x/c", s.getStringExtra("com.umeng.socialize.extra.IMAGE_URL"));
        // Cell 2 copies the link to the clipboard; cell 3 opens settings.
        cell(2).performClick();
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals("http://x/l", cm.getPrimaryClip().getItemAt(0).getText());
        assertEquals(SettingsActivity.class.getName(), click(cell(3)).getComponent().getClassName());
        cell(0);
        PopupWindow board = shadowOf(app).getLatestPopupWindow();
        // Clicking the board's content view outside any cell dismisses it.
        board.getContentView().performClick();
        assertFalse(board.isShowing());
    }

    @Test
    public void shareMulSavesAndSharesCached() throws Exception {
        openBackend();
        ((TextView) v(R.id.goods_title)).setText("New");
        ((ListView) v(R.id.listView)).performItemClick(null, 1, 1);
        // Only "/1" of the nine images is cached, so the stream list has one entry.
        cache("/1");
        Intent m = click(v(R.id.share_mul));
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", m.getComponent().getClassName());
        // The description is the edited title, a blank line, the tags, then each checked prop
        // value followed by a newline. After the row 1 tap both props are checked, which also
        // saves "A;B;".
        assertEquals("New\n\nt\na1\nb1\n", m.getStringExtra("Kdescription"));
        assertEquals(1, m.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("A;B;", PrefsUtils.loadPrefString(app, "goods_props"));
        // The save request runs in the background; goods_imgs is JSON with escaped slashes, in
        // grid order starting "/1", "/2".
        LocalServer.idleUntil(() -> server.requests.stream().anyMatch(r -> "/api/share/save".equals(r.get("_path"))
                && "New".equals(r.get("title")) && r.get("goods_imgs").startsWith("[\"\\/1\",\"\\/2\",")));
    }

    @Test
    public void aliOfferShowsTitleAndPictures() throws Exception {
        // The proxy serves the offer page and its description script from the local server. The
        // page yields the title and one gallery image, and the script yields a second image.
        server = new LocalServer().asProxy().asBackend();
        server.answer("/offer/9.html", "<div class=mod-detail-title><h1>T1</h1></div><div class=tab-content-container>"
                + "<li data-imgs='{\"original\":\"//c.x/a.jpg\"}'></li></div>"
                + "<div id=desc-lazyload-container data-tfs-url=\"http://img.1688.com/d/9.js\"></div>");
        server.answer("/d/9.js", "var desc='<p><img src=\"http://c.x/d.jpg\"></p>';");
        open(new Intent().putExtra("shop_id", 1).putExtra("ali_id", "9").putExtra("ali_type", "1"));
        assertEquals("T1", ((TextView) v(R.id.goods_title)).getText().toString());
        GridView grid = v(R.id.share_imgs);
        assertEquals("//c.x/a.jpg", grid.getAdapter().getItem(0));
        // One image plus the trailing add cell, which is why tapping position 1 opens the picker.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        ActivityController<ShareDetailImgActivity> d = Robolectric.buildActivity(ShareDetailImgActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(2, ((GridView) d.get().findViewById(R.id.edit_grid)).getAdapter().getCount());
        // The picker still lists both images after recreation, so its list survives the activity
        // being rebuilt.
        assertEquals(2, ((GridView) d.recreate().get().findViewById(R.id.edit_grid)).getAdapter().getCount());
        cache("http://c.x/a.jpg");
        assertEquals(1, click(v(R.id.share_mul)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void pickerChoosesAtMostNine() throws Exception {
        openBackend();
        GridView grid = v(R.id.share_imgs);
        // Position 9 follows the nine images and is the add cell drawn from R.drawable.add.
        ImageView add = (ImageView) item(grid, 9);
        assertEquals(R.drawable.add, shadowOf(add.getDrawable()).getCreatedFromResId());
        grid.performItemClick(null, 9, 9);
        ShareDetailImgActivity d = Robolectric.buildActivity(ShareDetailImgActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        GridView eg = d.findViewById(R.id.edit_grid);
        // The picker lists the nine source images plus the one detail image, with the first nine
        // already selected.
        assertEquals(10, eg.getAdapter().getCount());
        assertTrue(marked(eg, 0));
        // A tenth selection is refused with a toast and stays unmarked.
        item(eg, 9).performClick();
        assertFalse(marked(eg, 9));
        assertEquals("最多选择9张图片", ShadowToast.getTextOfLatestToast());
        // Deselecting image 0 frees a slot, so image 9 can be selected. The grid then holds
        // "/2".."/9" and "/d" plus the add cell, still 10 items.
        item(eg, 0).performClick();
        item(eg, 9).performClick();
        assertTrue(marked(eg, 9));
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("/2", grid.getAdapter().getItem(0));
        assertEquals("/d", grid.getAdapter().getItem(8));
        // Sharing from the picker in this setup ends in the failure toast.
        d.findViewById(R.id.share_mul).performClick();
        assertEquals("分享失败，请重试", ShadowToast.getTextOfLatestToast());
    }
}
