/*
 * Stand-in for Telegram's Bot API server, which can't be reached here: answers the four methods
 * the app calls at /bot<token>/<method>, keeping sticker sets in memory while it runs, and serves
 * any other GET path as a file from a folder (the host of packs whose images are URLs).
 * Run: java stubs/telegram/BotApiServer.java PORT FOLDER
 */
package telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BotApiServer {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private final HttpServer server;
    private final File folder;
    private final Map<String, String> titles = new HashMap<>();
    private final Map<String, List<String>> stickers = new HashMap<>();
    private int lastFileId;

    public BotApiServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BotApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Bot API stand-in on http://127.0.0.1:" + args[0] + ", serving " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The token part of the path is never checked; Telegram's server answers 401 to an unknown
        // token.
        Matcher method = Pattern.compile("/bot[^/]*/(\\w+)").matcher(exchange.getRequestURI().getPath());
        int status = 200;
        byte[] body;
        if (method.matches()) {
            try {
                body = ("{\"ok\":true,\"result\":" + call(method.group(1), readParams(exchange)) + "}").getBytes(StandardCharsets.UTF_8);
            } catch (IllegalArgumentException refusal) {
                status = 400;
                body = ("{\"ok\":false,\"error_code\":400,\"description\":\"Bad Request: " + refusal.getMessage() + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File file = new File(folder, exchange.getRequestURI().getPath());
            status = file.isFile() ? 200 : 404;
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String call(String method, Map<String, byte[]> params) {
        String name = text(params, "name");
        switch (method) {
            case "getStickerSet":
                // Only the name, the title and each sticker's file_id are returned; Telegram's
                // sticker set object carries more, such as each sticker's emoji and size.
                StringBuilder set = new StringBuilder("{\"name\":\"" + name + "\",\"title\":\"" + quote(titles.get(existing(name))) + "\",\"stickers\":[");
                for (String fileId : stickers.get(name)) {
                    set.append(set.charAt(set.length() - 1) == '[' ? "" : ",").append("{\"file_id\":\"").append(fileId).append("\"}");
                }
                return set.append("]}").toString();
            case "createNewStickerSet":
                String title = text(params, "title");
                // Only the form of the name is checked; Telegram also requires it to end in _by_
                // followed by the bot's username.
                if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
                    throw new IllegalArgumentException("invalid sticker set name is specified");
                }
                if (titles.containsKey(name)) {
                    throw new IllegalArgumentException("sticker set name is already occupied");
                }
                if (title.isEmpty() || title.codePointCount(0, title.length()) > 64) {
                    throw new IllegalArgumentException("invalid sticker set title is specified");
                }
                List<String> first = new ArrayList<>();
                // The user_id and emojis params are ignored here, although Telegram requires
                // emojis.
                first.add(newSticker(params));
                titles.put(name, title);
                stickers.put(name, first);
                return "true";
            case "addStickerToSet":
                stickers.get(existing(name)).add(newSticker(params));
                return "true";
            case "deleteStickerFromSet":
                // Removes the file_id from whichever set holds it; Telegram only lets a bot delete
                // stickers from sets that bot created.
                for (List<String> fileIds : stickers.values()) {
                    if (fileIds.remove(text(params, "sticker"))) {
                        return "true";
                    }
                }
                throw new IllegalArgumentException("STICKER_ID_INVALID");
            default:
                throw new IllegalArgumentException("method not found");
        }
    }

    private String existing(String name) {
        if (!titles.containsKey(name)) {
            throw new IllegalArgumentException("STICKERSET_INVALID");
        }
        return name;
    }

    /** Checks the sticker file that came with the request and gives it a new file_id. */
    private String newSticker(Map<String, byte[]> params) {
        byte[] png = params.get("png_sticker");
        // Only the PNG signature is checked; Telegram also limits the image's dimensions and file
        // size, and accepts a file_id or an HTTP URL in png_sticker, which this stub refuses.
        if (png == null || png.length < 8 || !Arrays.equals(Arrays.copyOf(png, 8), PNG_SIGNATURE)) {
            throw new IllegalArgumentException("STICKER_PNG_INVALID");
        }
        return "sticker" + ++lastFileId;
    }

    private static String text(Map<String, byte[]> params, String name) {
        return new String(params.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Reads a form or multipart/form-data body; ISO-8859-1 keeps each byte as one char. */
    private static Map<String, byte[]> readParams(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> params = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : ("\r\n" + body).split(Pattern.quote(boundary))) {
                Matcher name = Pattern.compile("(?s)[^\"]*name=\"([^\"]*)\".*?\r\n\r\n(.*)").matcher(part);
                if (name.matches()) {
                    params.put(name.group(1), name.group(2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } else {
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                            URLDecoder.decode(keyValue[1], "UTF-8").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
