package com.ixbemex.stickers_app.Telegram;

import static com.ixbemex.stickers_app.StartApp.openedLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.ProgressDialog;

import com.ixbemex.stickers_app.StartApp;
import com.ixbemex.stickers_app.StickerPack;
import com.ixbemex.stickers_app.ui.StickerDetailsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import telegram.BotApiServer;

@RunWith(RobolectricTestRunner.class)
public class TelegramBotTest {
    /**
     * The addstickers link expected from every run here that sends the name Kedi Dost with
     * identifier 7.
     */
    private static final String LINK = "https://t.me/addstickers/KediDostKediDost_715_by_stickertr_bot";
    private BotApiServer standin;
    private String standinUrl;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startStandin() throws Exception {
        standin = new BotApiServer(0, new File("examples"));
        standinUrl = "http://127.0.0.1:" + standin.getPort();
    }

    @After
    public void stopStandin() {
        // stop(0) frees the port at once, and the sets held in memory go with the server.
        standin.stop();
    }

    private StickerDetailsActivity send(String name, String packDir, boolean telegramInstalled) throws Exception {
        // Always the details screen (upload false) with identifier 7; packDir names a folder under
        // examples.
        return (StickerDetailsActivity) StartApp.run(standinUrl, name, "7", new File("examples", packDir), false, telegramInstalled);
    }

    private List<String> fileIds() throws Exception {
        // The set is looked up by the name the app logged, so this only works after a run that got
        // as far as creating the set. Otherwise stickerSet gives null or an error answer without
        // result, and parsing throws.
        JSONArray stickers = new JSONObject(StartApp.stickerSet(standinUrl)).getJSONObject("result").getJSONArray("stickers");
        List<String> fileIds = new ArrayList<>();
        for (int i = 0; i < stickers.length(); i++) {
            fileIds.add(stickers.getJSONObject(i).getString("file_id"));
        }
        return fileIds;
    }

    @Test
    public void newSetGetsTrayAndEveryStickerThenItsLinkOpens() throws Exception {
        StickerDetailsActivity screen = send("Kedi Dost", "kedi", true);
        // A run that completes leaves the bar at 100.
        assertEquals(100, screen.progress_bar_pack.getProgress());
        assertEquals(LINK, openedLink());
        assertEquals(4, fileIds().size());
    }

    @Test
    public void setWithAnotherCountIsEmptiedThenGetsThePacksStickers() throws Exception {
        send("Kedi Dost", "kedi", true);
        List<String> before = fileIds();
        StickerDetailsActivity screen = send("Kedi Dost", "kedi-small", true);
        List<String> after = fileIds();
        assertEquals(3, after.size());
        // retainAll keeps only the ids present in both runs; an empty list means none of the first
        // run's stickers survived the emptying.
        after.retainAll(before);
        assertEquals(List.of(), after);
        assertEquals(100, screen.progress_bar_pack.getProgress());
        assertEquals(LINK, openedLink());
    }

    @Test
    public void completeSetIsLeftAsItIs() throws Exception {
        send("Kedi Dost", "kedi-small", true);
        List<String> before = fileIds();
        StickerDetailsActivity screen = send("Kedi Dost", "kedi-small", true);
        // Equal ids prove that nothing was deleted or added, because any add would have produced a
        // new file_id.
        assertEquals(before, fileIds());
        assertEquals(100, screen.progress_bar_pack.getProgress());
        assertEquals(LINK, openedLink());
    }

    @Test
    public void nameWithNoLettersIsShownAndNoLinkOpens() throws Exception {
        // A name with no letters is rejected before any progress, so the bar stays at 0.
        StickerDetailsActivity screen = send("123 !", "kedi", true);
        assertEquals("Paket ismi hatalı.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.progress_bar_pack.getProgress());
        assertNull(openedLink());
    }

    @Test
    public void refusedStepIsShown() throws Exception {
        send("Kedi Dost Kedi Dost Kedi Dost", "kedi", true);
        assertEquals("createNewSet - Paket Telegram Uygun Değil!", ShadowToast.getTextOfLatestToast());
        assertNull(openedLink());
    }

    @Test
    public void imageThatCannotBeFetchedIsShown() throws Exception {
        StartApp.run(standinUrl, "Kedi Dost", "7", folder.newFolder(), false, true);
        assertEquals("createNewSet - Paket Telegram Uygun Değil!", ShadowToast.getTextOfLatestToast());
        assertNull(openedLink());
    }

    @Test
    public void withoutTelegramTheUserIsTold() throws Exception {
        send("Kedi Dost", "kedi", false);
        assertEquals("Telegram mevcut degil", ShadowToast.getTextOfLatestToast());
        // Without Telegram the set is still filled; only the link cannot be opened.
        assertEquals(4, fileIds().size());
    }

    @Test
    public void normalizeNameMapsSomeTurkishLettersAndDropsTheRest() {
        // Built without the pack extra; the pack is handed to TelegramBot directly.
        StickerDetailsActivity screen = Robolectric.buildActivity(StickerDetailsActivity.class).setup().get();
        TelegramBot bot = new TelegramBot(new StickerPack("7", "Kedi", "", new ArrayList<>()), screen, screen);
        assertEquals("siougi", bot.normalizeName("şıöüğİ"));
        assertEquals("", bot.normalizeName("ÇçŞÖÜĞ"));
        // Hyphens, spaces, digits and punctuation are all dropped, so Ke-di 12! keeps only Kedi.
        assertEquals("Kedi", bot.normalizeName("Ke-di 12!"));
    }

    @Test
    public void uploadScreenSendsThePhonesPackWhileItsDialogFollows() throws Exception {
        // Upload mode copies the example files into the app's files folder and gives the pack bare
        // file names instead of URLs.
        StartApp.run(standinUrl, "Kedi Dost", "7", new File("examples/kedi"), true, true);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertEquals(LINK, openedLink());
        assertEquals(4, fileIds().size());
    }

    @Test
    public void uploadDialogIsDismissedWhenTelegramRefusesAStep() throws Exception {
        StartApp.run(standinUrl, "Kedi Dost Kedi Dost Kedi Dost", "7", new File("examples/kedi"), true, true);
        // The dialog must be dismissed on a refused step; otherwise it would stay on screen after
        // the run ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(openedLink());
    }

    @Test
    public void uploadScreenToastsANameWithNoLetters() throws Exception {
        StartApp.run(standinUrl, "123 !", "7", new File("examples/kedi"), true, true);
        assertEquals("Paket ismi hatalı.", ShadowToast.getTextOfLatestToast());
        assertNull(openedLink());
        // No dialog at all, so the name is checked before the upload dialog is created.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
