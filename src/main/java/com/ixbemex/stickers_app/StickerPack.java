package com.ixbemex.stickers_app;

import java.io.Serializable;
import java.util.List;

/**
 * A sticker pack as the screens receive it. On the details screen the images are URLs; on the
 * upload screen they are file names under the pack's folder.
 */
public class StickerPack implements Serializable {
    public String identifier;
    public String name;
    public String publisherEmail = Publisher.email;
    public String trayImageUrl;
    private List<Sticker> stickers;

    public StickerPack(String identifier, String name, String trayImageUrl, List<Sticker> stickers) {
        this.identifier = identifier;
        this.name = name;
        this.trayImageUrl = trayImageUrl;
        this.stickers = stickers;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }
}
