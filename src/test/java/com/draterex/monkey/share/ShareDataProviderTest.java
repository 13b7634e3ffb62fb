/*
 * Checks the codes ShareDataProvider.parse returns for error, missing and partial replies, and
 * what mShareData holds afterwards.
 */
package com.draterex.monkey.share;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDataProviderTest {

    /**
     * Fails the test unless parse returns exactly this code, then returns the provider so its
     * mShareData can be read.
     */
    private static ShareDataProvider parsed(String json, int code) throws Exception {
        ShareDataProvider p = new ShareDataProvider("1", "2");
        assertEquals(code, p.parse(new JSONObject(json)));
        return p;
    }

    @Test
    public void parse() throws Exception {
        parsed("{errcode:1,result:{}}", -1);
        // A reply without errcode is rejected like an error.
        parsed("{result:{}}", -1);
        ShareData d = parsed("{errcode:0,result:{title:'T'}}", 0).mShareData;
        assertEquals("T", d.title);
        assertNull(d.share);
        assertNull(d.goods_props);
        assertEquals(0, d.goods_id);
        // A share object makes parse fail, yet title is already filled in and share stays null.
        d = parsed("{errcode:0,result:{title:'T',share:{title:'a',desc:'b',cover:'c'}}}", -1).mShareData;
        assertEquals("T", d.title);
        assertNull(d.share);
    }
}
