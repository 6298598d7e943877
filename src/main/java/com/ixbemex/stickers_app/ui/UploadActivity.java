package com.ixbemex.stickers_app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixbemex.stickers_app.R;
import com.ixbemex.stickers_app.StickerPack;
import com.ixbemex.stickers_app.Telegram.TelegramBot;

/**
 * Uploads a pack made on the phone to Telegram. Its files live under mainpath: the tray image at
 * mainpath/identifier/try/, the stickers at mainpath/identifier/.
 */
public class UploadActivity extends Activity {

    public String mainpath;
    private StickerPack stickerPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        mainpath = getFilesDir().getPath();
        stickerPack = (StickerPack) getIntent().getSerializableExtra(StickerDetailsActivity.EXTRA_STICKER_PACK_DATA);
        findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TelegramBot(stickerPack, UploadActivity.this, UploadActivity.this).hasCreated();
            }
        });
    }
}
