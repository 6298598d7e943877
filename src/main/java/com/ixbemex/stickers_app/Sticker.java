/*
 * Holds one sticker's image location; it is Serializable so a pack of these can travel in an
 * Intent.
 */
package com.ixbemex.stickers_app;

import java.io.Serializable;

public class Sticker implements Serializable {
    public String imageFileUrl;

    public Sticker(String imageFileUrl) {
        this.imageFileUrl = imageFileUrl;
    }
}
