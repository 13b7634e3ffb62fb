package com.draterex.monkey;

/**
 * The backend's addresses, all under one base address. The base is read from the system property
 * "monkey.base.url"; its default is the stand-in server of stubs/ on this machine.
 */
public class UrlConfig {

    public static String getBaseURL() {
        return System.getProperty("monkey.base.url", "http://localhost:8080");
    }

    public static String getLoginURL() {
        return getBaseURL() + "/api/login";
    }

    public static String getMainURL() {
        return getBaseURL() + "/shop/index.html";
    }

    public static String getUploadURL() {
        return getBaseURL() + "/api/upload";
    }

    public static String getGoodsListURL() {
        return getBaseURL() + "/api/goods/sync_list";
    }

    public static String getPostGoodsListURL() {
        return getBaseURL() + "/api/goods/sync_upload";
    }

    public static String getShareDataURL() {
        return getBaseURL() + "/api/share/get";
    }

    public static String saveShareDataURL() {
        return getBaseURL() + "/api/share/save";
    }

    public static String getUpdateURL() {
        return getBaseURL() + "/api/version";
    }
}
