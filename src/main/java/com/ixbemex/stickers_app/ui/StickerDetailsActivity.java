package com.ixbemex.stickers_app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixbemex.stickers_app.R;
import com.ixbemex.stickers_app.StickerPack;
import com.ixbemex.stickers_app.Telegram.TelegramBot;

/**
 * Shows a pack whose images are URLs; its button sends the pack to a Telegram sticker set.
 */
public class StickerDetailsActivity extends Activity {

    public static final String EXTRA_STICKER_PACK_DATA = "sticker_pack";
    public ProgressBar progress_bar_pack;
    private StickerPack stickerPack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_details);
        stickerPack = (StickerPack) getIntent().getSerializableExtra(EXTRA_STICKER_PACK_DATA);
        progress_bar_pack = findViewById(R.id.progress_bar_pack);
        findViewById(R.id.add_to_telegram_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TelegramBot(stickerPack, StickerDetailsActivity.this, StickerDetailsActivity.this).hasCreated();
            }
        });
    }

    /**
     * Called at every step of the upload loop, so it leaves the progress as it is.
     */
    public void startTelegramAdding() {
        progress_bar_pack.setVisibility(View.VISIBLE);
    }

    /**
     * "ok" means the set is complete; any other text is a message for the user.
     */
    public void endTelegramAdding(String message) {
        if (!message.equals("ok")) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
