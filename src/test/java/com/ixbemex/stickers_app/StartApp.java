package com.ixbemex.stickers_app;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.ixbemex.stickers_app.ui.StickerDetailsActivity;
import com.ixbemex.stickers_app.ui.UploadActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, against a running Bot API stand-in: opens the
 * details screen (the upload screen with -Dscreen=upload) with the pack in -Dpack.dir, taps its
 * button as a user would, waits until the run ends and prints what the user sees. Surefire runs it
 * only when asked (-Dtest=StartApp); the tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String standin = System.getProperty("standin", "http://127.0.0.1:8081");
        boolean upload = "upload".equals(System.getProperty("screen"));
        Activity screen = run(standin, System.getProperty("pack.name"), System.getProperty("pack.identifier"),
                new File(System.getProperty("pack.dir")), upload, !"none".equals(System.getProperty("telegram")));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        System.out.println(upload
                ? "dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage() + " " + dialog.getProgress() + "%, showing: " + dialog.isShowing())
                : "progress: " + ((StickerDetailsActivity) screen).progress_bar_pack.getProgress() + "%");
        System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        System.out.println("opened: " + openedLink());
        System.out.println("set: " + stickerSet(standin));
    }

    /**
     * Opens a screen with a pack of the PNG files in dir (tray.png is the tray image, the others
     * its stickers): the details screen with their URLs on the stand-in, which serves dir's
     * parent, or the upload screen with their names, the files put where a pack made on the phone
     * lives. Then taps its button and waits for the outcome.
     */
    public static Activity run(String standin, String name, String identifier, File dir, boolean upload,
                               boolean telegramInstalled) throws Exception {
        System.setProperty("telegram.api_url", standin + "/bot");
        Environment.getExternalStorageDirectory().mkdirs();
        if (telegramInstalled) {
            ComponentName telegram = new ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            filter.addDataAuthority("t.me", null);
            shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(telegram);
            shadowOf(getApplication().getPackageManager()).addIntentFilterForActivity(telegram, filter);
        }
        while (openedLink() != null) {
            // A link from an earlier run is not this run's outcome.
        }
        String base = upload ? "" : standin + "/" + dir.getName() + "/";
        String[] files = dir.list();
        Arrays.sort(files);
        List<Sticker> stickers = new ArrayList<>();
        for (String file : files) {
            if (!file.equals("tray.png")) {
                stickers.add(new Sticker(base + file));
            }
        }
        StickerPack pack = new StickerPack(identifier, name, base + "tray.png", stickers);
        Class<? extends Activity> screenClass = upload ? UploadActivity.class : StickerDetailsActivity.class;
        Intent intent = new Intent(getApplication(), screenClass).putExtra(StickerDetailsActivity.EXTRA_STICKER_PACK_DATA, pack);
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        if (upload) {
            File packFolder = new File(((UploadActivity) screen).mainpath, identifier);
            new File(packFolder, "try").mkdirs();
            for (String file : files) {
                Files.copy(new File(dir, file).toPath(), new File(packFolder, (file.equals("tray.png") ? "try/" : "") + file).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        screen.findViewById(upload ? R.id.upload_button : R.id.add_to_telegram_button).performClick();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && ShadowToast.getTextOfLatestToast() == null && shadowOf(screen).peekNextStartedActivity() == null
                && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().isShowing()); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return screen;
    }

    /** The link that the last run opened, or null. */
    public static String openedLink() {
        Intent opened = shadowOf(getApplication()).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    /** The set of the last run as the stand-in holds it, by the name the app logged. */
    public static String stickerSet(String standin) throws Exception {
        String name = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelegramBot ")) {
            name = item.msg.startsWith("created_name = ") ? item.msg.substring(15) : name;
        }
        if (name == null) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(standin + "/bot/getStickerSet").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("name=" + URLEncoder.encode(name, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
