/*
 * Serializable holder for the item data a share needs. ShareDataProvider fills it from the server
 * reply, and SaveShareDataProvider sends part of it back.
 */
package com.draterex.monkey.share;

import java.io.Serializable;
import java.util.List;

/**
 * 分享需要的数据
 *
 */
public class ShareData implements Serializable {

    /**
     * Values for status. ShareDataProvider's callbacks set one of them before publishing, so
     * listeners can tell success, cancel and failure apart.
     */
    public static final int GET_SUCCESS = 1;
    public static final int GET_CANCEL = 2;
    public static final int GET_FAIL = 3;

    public static class ShareURLData implements Serializable {

        public String title;
        public String desc;
        public String link;
        public String cover;
    }

    public static class TakePrice implements Serializable {

        public String title;
        public String value;
    }

    public static class GoodsProps implements Serializable {

        public boolean checked;
        public String title;
        public String value;
    }

    public String art_no;
    public String tags;
    public String title;
    public int goods_shop_id;
    public int goods_id;
    public ShareURLData share;
    public TakePrice take_price;
    public List<GoodsProps> goods_props;
    public List<String> goods_imgs_source;
    public List<String> detail_imgs;
    /**
     * These are the images SaveShareDataProvider uploads; goods_imgs_source is not sent.
     */
    public List<String> mSelectedImg;

    public int status;
}
