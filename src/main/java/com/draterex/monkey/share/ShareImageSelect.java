/*
 * Pairs one image URL with its selected flag.
 */
package com.draterex.monkey.share;

public class ShareImageSelect {

    public String imgURL;
    public boolean selected;

    public ShareImageSelect(String img, boolean sel) {

        imgURL = img;
        selected = sel;
    }
}
