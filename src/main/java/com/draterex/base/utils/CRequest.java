package com.draterex.base.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CRequest {

    /**
     * The query's parameters of an address, name to value; no query gives an empty map.
     */
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> map = new HashMap<>();
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                map.put(name, uri.getQueryParameter(name));
            }
        }
        return map;
    }
}
