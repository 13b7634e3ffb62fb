/*
 * Writes rows into tb_goods through the database helper's replace, deletes some by column values,
 * and reads the remainder back with queryListMap, all under Robolectric.
 */
package com.draterex.monkey.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DraterexDBHelperTest {

    // replace keeps one row per goodsid; delete takes every column's value.
    @Test
    public void replaceAndDelete() {
        DraterexDBHelper db = DraterexDBHelper.getInstance(RuntimeEnvironment.getApplication());
        String[] cols = {"goodsid", "sku", "offshelves"};
        db.replace("tb_goods", cols, new String[]{"a", "[]", "0"});
        db.replace("tb_goods", cols, new String[]{"a", "[1]", "1"});
        // The apostrophe in this goodsid has to survive the insert and still match the delete
        // below.
        db.replace("tb_goods", cols, new String[]{"b'", "[]", "0"});
        String[] k = {"goodsid", "sku"};
        // Matches nothing, because row a now holds sku [1] rather than [], so that row stays for
        // the assertion.
        db.delete("tb_goods", k, new String[]{"a", "[]"});
        db.delete("tb_goods", k, new String[]{"b'", "[]"});
        assertEquals(List.of(Map.of("goodsid", "a", "sku", "[1]", "offshelves", "1")),
                db.queryListMap("select goodsid, sku, offshelves from tb_goods", null));
        // Deletes the last row so tb_goods is left empty.
        db.delete("tb_goods", cols, new String[]{"a", "[1]", "1"});
    }
}
