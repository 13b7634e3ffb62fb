package com.app.framework.network;

public class HostNameResolver {

    /**
     * A protocol-relative address ("//host/path", as marketplace pages give pictures) gets
     * "http:" in front; any other comes back as it is.
     */
    public static String resolveURL(String url) {
        if (url != null && url.startsWith("//")) {
            return "http:" + url;
        }
        return url;
    }
}
