/*
 * Publishes a sticker pack as a Telegram sticker set through the Bot API, then opens the set's add
 * link. hasCreated drives the whole run: each successful create, delete or add response calls it
 * again, and it reads the set's current stickers to choose the next step, with index and jsonList
 * as shared state. A missing set is created from the tray image. An existing set of the wrong size
 * is emptied one sticker at a time, refilled with the tray image, and then given the pack stickers
 * in order. The create and add tasks decode an image off the main thread, scale it to 512x512,
 * write a temp file and post it as multipart. The two constructors pick the mode: one reports to a
 * StickerDetailsActivity and loads images by URL, the other reads files under the UploadActivity's
 * folder and shows a progress dialog.
 */
package com.ixbemex.stickers_app.Telegram;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixbemex.stickers_app.StickerPack;
import com.ixbemex.stickers_app.ui.StickerDetailsActivity;
import com.ixbemex.stickers_app.ui.UploadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelegramBot {

    private final String token = "YOUR_TELEGRAM_BOT_TOKEN";
    private final String api_url = System.getProperty("telegram.api_url", "https://api.telegram.org/bot");
    public final String username = "stickertr_bot";
    /**
     * api_url can be replaced through the telegram.api_url system property; bot_url joins it with
     * the token and a trailing slash, so each method name is appended directly, as in bot_url +
     * "getStickerSet".
     */
    private String bot_url = String.format("%s%s/", api_url, token);
    private String tg_user_id = "YOUR_TELEGRAM_USER_ID";
    /**
     * The tray image and every pack sticker all get this one emoji.
     */
    private String emoji = "🎉";
    private ProgressDialog progressDialog;

    private StickerPack stickerPack;
    /**
     * The set name sent in every request and used in the add link; it stays null if the
     * constructor rejects the pack name.
     */
    private String created_name;
    private Context context;
    /**
     * Stays -1 until the first add, then holds the position of the next pack sticker to send;
     * hasCreated uses it to tell emptying an old set from refilling it.
     */
    private int index = -1;
    /**
     * A running percentage; each successful create or add adds progress_piece to it.
     */
    private int progress = 0;
    private int progress_piece = 0;
    // Volley's POST method
    private int POST = 1;

    private static final String TAG = "TelegramBot ";
    private StickerDetailsActivity stickerDetailsActivity;
    private UploadActivity uploadActivity;
    private RequestQueue queue;

    /**
     * A snapshot of the existing set's stickers, taken while emptying; while it is non-empty and
     * index is -1, hasCreated keeps deleting even if the count happens to match.
     */
    private List<JSONObject> jsonList = new ArrayList<>();
    /**
     * True only for the UploadActivity constructor: images come from local files, and
     * progressDialog exists.
     */
    private boolean isUpload = false;


    /**
     * Detail-screen mode. Spaces are stripped and the name is normalized; if nothing is left, the
     * activity is told and the constructor returns before queue is built.
     */
    public TelegramBot(StickerPack stickerPack, Context context, StickerDetailsActivity stickerDetailsActivity) {
        this.stickerDetailsActivity = stickerDetailsActivity;
        this.stickerPack = stickerPack;
        this.context = context;
        Log.i(TAG, "publisherEmail = " + stickerPack.publisherEmail);

        String name = normalizeName(stickerPack.name.replace(" ", ""));

        if (name.length() > 0) {
            // For the name "Türk Bayrağı" and identifier "7", this gives
            // "TurkBayragiTurkBayragi_715_by_" followed by username.
            created_name = name + name + "_" + stickerPack.identifier + "15_by_" + username;
        } else {
            stickerDetailsActivity.endTelegramAdding("Paket ismi hatalı.");
            return;
        }
        Log.i(TAG, "created_name = " + created_name);

        queue = Volley.newRequestQueue(context);
        // One share for each pack sticker plus one for the tray image, using integer division: 30
        // stickers give 100 / 31 = 3, so a full run reaches 93 before the finish step.
        progress_piece = 100 / (stickerPack.getStickers().size() + 1);
    }

    /**
     * Upload mode uses the same naming, but an empty name only shows a toast. It also prepares a
     * horizontal, non-cancelable dialog that hasCreated shows on the create path.
     */
    public TelegramBot(StickerPack stickerPack, Context context, UploadActivity uploadActivity) {
        this.uploadActivity = uploadActivity;
        isUpload = true;

        this.stickerPack = stickerPack;
        this.context = context;
        Log.i(TAG, "publisherEmail = " + stickerPack.publisherEmail);

        String name = normalizeName(stickerPack.name.replace(" ", ""));

        if (name.length() > 0) {
            // As in the other constructor, the identifier keeps packs whose names normalize alike
            // apart.
            created_name = name + name + "_" + stickerPack.identifier + "15_by_" + username;
        } else {
            Toast.makeText(context, "Paket ismi hatalı.", Toast.LENGTH_LONG).show();
            return;
        }
        Log.i(TAG, "created_name = " + created_name);

        queue = Volley.newRequestQueue(context);
        progress_piece = 100 / (stickerPack.getStickers().size() + 1);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Yükleniyor...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(progress);
    }

    /**
     * Maps lowercase ş, ı, ö, ü, ğ and capital İ to ASCII letters, then drops every character that
     * is not an ASCII letter. Other letters, such as ç or capital Ş, are dropped rather than
     * mapped, so "ÇılgınŞahin" becomes "ilginahin".
     */
    public String normalizeName(String name) {
        return name
                .replace('ş', 's')
                .replace('ı', 'i')
                .replace('ö', 'o')
                .replace('İ', 'i')
                .replace('ü', 'u')
                .replace('ğ', 'g').replaceAll("[^a-zA-Z]", "");
    }

    /**
     * Looks up created_name with getStickerSet and picks the next step from the reply. Each step's
     * success callback comes back here, so the run is a chain with only one request in flight at a
     * time.
     */
    public void hasCreated() {
        try {
            String url = bot_url + "getStickerSet";
            Log.i(TAG, "hasCreated: start");

            if (stickerDetailsActivity != null) {
                stickerDetailsActivity.startTelegramAdding();
            }

            // Sent as a POST, with form parameters from getParams; the body that comes back is
            // parsed as JSON.
            StringRequest stringRequest = new StringRequest(POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        boolean ok = object.getBoolean("ok");

                        Log.i(TAG, "hasCreated End = " + ok);

                        if (ok) {
                            JSONArray arr = object.getJSONObject("result").getJSONArray("stickers");

                            // A finished set holds the tray image plus every pack sticker, hence
                            // size + 1. A set that already has exactly that count on the first
                            // check counts as done, and nothing is uploaded; once emptying has
                            // begun, it goes on until no stickers remain.
                            if (arr.length() != stickerPack.getStickers().size() + 1 || index == -1 && !jsonList.isEmpty()) {

                                // The set has the wrong count and nothing has been added yet. Each
                                // pass takes a fresh snapshot and deletes the set's current first
                                // sticker, and the delete callback comes back here until the set
                                // is empty.
                                if (arr.length() > 0 && index == -1) {
                                    jsonList = new ArrayList<>();
                                    for (int i = 0; i < arr.length(); i++) {
                                        jsonList.add(arr.getJSONObject(i));
                                    }

                                    deleteStickerFromSet(jsonList.get(0).getString("file_id"));
                                } else {
                                    if (index == -1) {
                                        // The emptied set gets the tray image back first, as
                                        // createNewStickerSet would give it.
                                        index = 0;
                                        // In upload mode the tray image sits under try/ in the
                                        // pack folder, and AddStickerToSetTask resolves this path
                                        // against that folder.
                                        new AddStickerToSetTask().execute((isUpload ? "try/" : "") + stickerPack.trayImageUrl);
                                        return;
                                    }
                                    // Reached when every pack sticker has been sent but the set
                                    // count still differs from size + 1; the run ends anyway.
                                    if (index >= stickerPack.getStickers().size()) {//bitis
                                        if (isUpload) {
                                            progressDialog.cancel();
                                        }
                                        finishAndGoTelegram();
                                        return;
                                    }

                                    // index moves forward after execute, so the add task's failure
                                    // paths can step it back to this sticker.
                                    new AddStickerToSetTask().execute(stickerPack.getStickers().get(index).imageFileUrl);
                                    index++;
                                }
                            } else {//bitti zaten
                                if (isUpload) {
                                    progressDialog.cancel();
                                }
                                finishAndGoTelegram();
                            }

                        } else {//yok
                            // No set has that name: it is created from the tray image. index 0
                            // makes the next pass begin adding at the first pack sticker.
                            if (isUpload) {
                                progressDialog.show();
                            }
                            new CreateStickerSetTask().execute(stickerPack.trayImageUrl);
                            index = 0;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                // A failed lookup is treated as a missing set; with the step "hasCreated",
                // throwError only logs.
                @Override
                public void onErrorResponse(VolleyError error) {
                    throwError("hasCreated", error);
                    if (isUpload) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                    new CreateStickerSetTask().execute(stickerPack.trayImageUrl);
                    index = 0;
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // getStickerSet takes only the set name.
                    Map<String, String> map = new HashMap<>();
                    map.put("name", created_name);
                    return map;
                }
            };

            queue.add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Removes one sticker by its file_id and, on success, calls hasCreated to look at the set
     * again. A failure is reported under the step "hasCreated", so it is only logged and the chain
     * stops there.
     */
    public void deleteStickerFromSet(final String file_id) {
        String url = bot_url + "deleteStickerFromSet";
        Log.i(TAG, "deleteStickerFromSet: " + file_id);
        StringRequest stringRequest = new StringRequest(POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "deleteStickerFromSet[OK]: " + file_id);
                hasCreated();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                throwError("hasCreated", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("sticker", file_id);
                return map;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * In detail mode, sets the bar to 100 and reports "ok"; in either mode, then opens the t.me
     * add page for created_name.
     */
    public void finishAndGoTelegram() {
        if (stickerDetailsActivity != null) {
            stickerDetailsActivity.progress_bar_pack.setProgress(100);
            stickerDetailsActivity.endTelegramAdding("ok");
        }
        openWebPage("https://t.me/addstickers/" + created_name);
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // The VIEW intent starts only if some installed app can handle it; otherwise a toast is
        // shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Telegram mevcut degil", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * step names the request that failed. "hasCreated" failures are logged but not shown, since
     * hasCreated's own error path moves on to creating the set. Any other failure ends the run, so
     * the upload dialog is dismissed.
     */
    private void throwError(String step, VolleyError error) {
        error.printStackTrace();
        // When the error carries a response body, the body is logged as UTF-8 text under the step
        // name.
        if (error.networkResponse != null) {
            if (error.networkResponse.data != null) {

                try {
                    Log.i(TAG, step + " : " + new String(error.networkResponse.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!step.equals("hasCreated")) {
            if (isUpload) {
                progressDialog.cancel();
            }
            if (stickerDetailsActivity != null) {
                stickerDetailsActivity.endTelegramAdding(step + " - Paket Telegram Uygun Değil!");
            }
        }
    }

    /**
     * Creates the set with its first sticker, the tray image. The image is decoded in the
     * background, then on the main thread it is scaled, saved and posted to createNewStickerSet
     * with the owner, name, title and emoji. On success a progress share is added and hasCreated
     * is called again.
     */
    public class CreateStickerSetTask extends AsyncTask<String, Bitmap, Bitmap> {
        /**
         * ".png" unless the URL ends in exactly ".TSG"; it sets the temp file name and the
         * multipart field.
         */
        String extension;
        private String _url;
        private String _path;

        @Override
        protected void onPreExecute() {

            _url = bot_url + "createNewStickerSet";
            extension = ".png";
        }

        @Override
        protected Bitmap doInBackground(String... url) {

            if (isUpload) {
                // In upload mode the argument is a file name: the tray image is read from try/
                // under the pack folder, and extension stays ".png".
                String path = uploadActivity.mainpath + "/" + stickerPack.identifier;
                File file = new File(path, "try/" + url[0]);

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();

                return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
            }

            try {
                URL myFileUrl = new URL(url[0]);
                // Takes everything from the last dot: a URL ending in "tray.webp" gives ".webp",
                // which then becomes ".png". A URL with no dot throws here, and the task returns
                // null.
                extension = url[0].substring(url[0].lastIndexOf("."));

                if (!extension.equals(".TSG")) {
                    extension = ".png";
                }

                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();

                // Any other status returns null, and onPostExecute then reports the failure.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();

                    // decodeStream gives null for data it cannot decode, which also leads to the
                    // failure report.
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();

                    return bmp;
                }

            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (result == null) {
                // Ends the run as step createNewSet; an empty VolleyError has no networkResponse,
                // so only its stack trace is logged.
                throwError("createNewSet", new VolleyError());
                return;
            }
            String filename = "temp" + extension;
            // Forced to 512x512 without keeping the aspect ratio; false turns off filtering.
            result = Bitmap.createScaledBitmap(result, 512, 512, false);
            // The temp file sits in the root of external storage and is overwritten by each create
            // or add; the chain keeps those writes from overlapping.
            String folder = Environment.getExternalStorageDirectory().toString();

            try {

                File file = new File(folder, filename);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);

                if (!extension.equals(".TSG")) {
                    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                if (extension == ".webp") {
                    animatedWarning();
                }

                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                throwError("createNewSet", new VolleyError());
                return;
            }

            // _path is the file that the multipart request uploads.
            _path = folder + "/" + filename;

            SimpleMultiPartRequest request = new SimpleMultiPartRequest(POST, _url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject object = new JSONObject(response);
                        boolean ok = object.getBoolean("result");

                        Log.i(TAG, "Create End = " + ok);

                        if (ok) {
                            progress += progress_piece;

                            if (stickerDetailsActivity != null) {
                                stickerDetailsActivity.progress_bar_pack.setProgress(progress);
                            }

                            if (isUpload) {
                                progressDialog.setProgress(progress);
                            }
                            hasCreated();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    throwError("createNewSet", error);
                }
            });
            // tg_user_id becomes the owner of the new set.
            request.addStringParam("user_id", tg_user_id);
            request.addStringParam("name", created_name);
            request.addStringParam("title", stickerPack.name);
            request.addStringParam("emojis", emoji);

            // The file goes in the tgs_sticker field for ".TSG" and in png_sticker otherwise.
            if (extension.equals(".TSG")) {
                request.addFile("tgs_sticker", _path);
            } else {
                request.addFile("png_sticker", _path);
            }

            Log.i(TAG, "doInBackground: END");
            queue.add(request);
        }
    }

    /**
     * Adds one pack sticker, or the tray image of an emptied set, to the existing set. In upload
     * mode the argument is a path under the pack folder: a sticker sits directly in it, the tray
     * image under try/.
     */
    public class AddStickerToSetTask extends AsyncTask<String, Bitmap, Bitmap> {
        String extension;
        private String _url;
        private String _path;

        @Override
        protected void onPreExecute() {

            _url = bot_url + "addStickerToSet";
            extension = ".png";
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            if (isUpload) {
                String path = uploadActivity.mainpath + "/" + stickerPack.identifier;
                // A file that is missing or cannot be read decodes to null, and the run ends as
                // step addStickerToSet.
                File file = new File(path, url[0]);

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();

                return BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
            }
            try {
                URL myFileUrl = new URL(url[0]);
                extension = url[0].substring(url[0].lastIndexOf("."));

                if (!extension.equals(".TSG")) {
                    extension = ".png";
                }

                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();

                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();

                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    is.close();

                    return bmp;
                }

            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (result == null) {
                throwError("addStickerToSet", new VolleyError());
                // Rolls index back so that a later hasCreated would send the same image again: for
                // a sticker this undoes the index++ after execute, and for the tray image it
                // returns index to -1.
                index--;
                return;
            }
            // For example, a sticker URL ending in ".webp" is saved as "temp.png" and sent as
            // png_sticker.
            String filename = "temp" + extension;
            result = Bitmap.createScaledBitmap(result, 512, 512, false);
            String folder = Environment.getExternalStorageDirectory().toString();

            try {

                File file = new File(folder, filename);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);

                if (!extension.equals(".TSG")) {
                    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                throwError("addStickerToSet", new VolleyError());
                index--;
                return;
            }

            _path = folder + "/" + filename;

            SimpleMultiPartRequest request = new SimpleMultiPartRequest(POST, _url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject object = new JSONObject(response);
                        // A reply whose ok is false neither adds progress nor calls hasCreated.
                        boolean ok = object.getBoolean("ok");

                        Log.i(TAG, "Create End = " + ok);

                        if (ok) {
                            progress += progress_piece;
                            if (stickerDetailsActivity != null) {
                                stickerDetailsActivity.progress_bar_pack.setProgress(progress);
                            }
                            if (isUpload) {
                                progressDialog.setProgress(progress);
                            }
                            hasCreated();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    throwError("addStickerToSet", error);
                    // The same rollback as on the decode and save failures above.
                    index--;
                }
            });
            // There is no title here; the sticker is only appended to the set that name
            // identifies.
            request.addStringParam("user_id", tg_user_id);
            request.addStringParam("name", created_name);
            request.addStringParam("emojis", emoji);

            if (extension.equals(".TSG")) {
                request.addFile("tgs_sticker", _path);
            } else {
                request.addFile("png_sticker", _path);
            }

            queue.add(request);
        }
    }

    /**
     * Shows a long toast warning about animated stickers.
     */
    private void animatedWarning() {
        String warning = "Animasyonlu stickerlar telegrama düz sticker olarak geçer. maalesef animasyonlar çalışmaz.";
        Toast.makeText(context, warning, Toast.LENGTH_LONG).show();
    }

}
