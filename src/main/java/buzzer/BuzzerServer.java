/*
 * Serves a small HTTP/1.1 protocol to phones, reachable only under a random path prefix. Any
 * unknown path returns the phone page, /join registers a player, /a submits an answer and /s
 * returns the game state. Phone requests append events that the TV side drains through buzzerPoll.
 * The TV side pushes the game state and per-player data, which /s hands back. The events, state,
 * playerData, joined and kicked fields are shared between client threads and the bridge, and are
 * read and written only while holding lock. Each connection carries one request and is closed
 * after the response.
 */
package buzzer;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Small HTTP server that serves the phone page and lets phones join and answer.

public final class BuzzerServer {
    public final AssetManager assets;
    public final SecureRandom random = new SecureRandom();

    /**
     * Volatile because the bridge thread writes it while client threads read it; it is filtered
     * before being put into the page.
     */
    public volatile String language = "en";

    /**
     * Guards events, state, playerData, joined and kicked. buzzerStart and stop synchronize on the
     * server object itself instead, which is a separate monitor.
     */
    public final Object lock = new Object();
    /**
     * Draining replaces this array with a new one, so a reader must fetch the reference while
     * holding lock.
     */
    public JSONArray events = new JSONArray();   // {t,id,...} queue for TV poll
    public String state = "{}";                  // last "g" sent by TV
    public JSONObject playerData = new JSONObject(); // per-player data by id, from TV
    /**
     * The TV adds ids here through buzzerKick. A /join carrying a kicked id is given a fresh id
     * instead.
     */
    public final HashSet<String> kicked = new HashSet<>();
    public final HashSet<String> joined = new HashSet<>(); // live player ids

    public ServerSocket serverSocket;
    public ExecutorService executor;
    /**
     * Six characters from the 31-character alphabet, giving 31^6, about 887 million, possible
     * values. Every request path must start with "/" plus this value, or the server answers 404.
     * The value stays the same across stop and restart.
     */
    public final String pathToken;

    public BuzzerServer(AssetManager assets) {
        this.assets = assets;
        this.pathToken = randomString(6);
    }

    /**
     * Scans the "&"-separated pairs and returns the first match, skipping pairs without "=". The
     * value is URL-decoded, so "id=ab&name=Jo+Li" with key "name" gives "Jo Li". Both a missing
     * key and an undecodable value give "".
     */
    public static String getParam(String query, String key) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            if (kv.substring(0, i).equals(key)) {
                try { return URLDecoder.decode(kv.substring(i + 1), "UTF-8"); }
                catch (Exception e) { return ""; }
            }
        }
        return "";
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count, so "é" counts as 2. Any
     * status other than 200 gets the reason text "Error".
     */
    public static void writeResponse(OutputStream out, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String statusText = status == 200 ? "OK" : "Error";
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(bytes.length).append("\r\n");
        sb.append("Cache-Control: no-store\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Each character is drawn uniformly by SecureRandom from 31 symbols. The letters i, l and o
     * and the digits 0 and 1 are absent.
     */
    public final String randomString(int len) {
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    public final void handleClient(Socket client) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        // An empty connection or a request line without a path is dropped without any response.
        if (line == null) return;
        String[] parts = line.split(" ");
        if (parts.length < 2) return;
        String method = parts[0];
        String rawPath = parts[1];
        int contentLength = 0;
        String header;
        while ((header = in.readLine()) != null && !header.isEmpty()) {
            String lower = header.toLowerCase();
            // Matching is case-insensitive, and substring(15) skips the 15 characters of
            // "content-length:". A non-numeric value throws NumberFormatException out of this
            // method.
            if (lower.startsWith("content-length:"))
                contentLength = Integer.parseInt(header.substring(15).trim());
        }
        OutputStream out = client.getOutputStream();

        String prefix = "/" + pathToken;
        // For example, "/abc234/join?x=1" becomes "/join?x=1". "/abc234join" also passes this
        // check and becomes "join", which falls through to the page.
        if (!rawPath.startsWith(prefix)) {
            writeResponse(out, 404, "text/plain", "Not found");
            return;
        }
        rawPath = rawPath.substring(prefix.length());

        String path = rawPath;
        String query = "";
        int qi = path.indexOf('?');
        if (qi >= 0) { query = path.substring(qi + 1); path = path.substring(0, qi); }
        String body = "";
        if (method.equals("POST")) {
            // The body is capped at 4000 characters. The loop stops early when the stream ends.
            int len = Math.min(contentLength, 4000);
            char[] buf = new char[len];
            int read = 0;
            while (read < len) {
                int r = in.read(buf, read, len - read);
                if (r <= 0) break;
                read += r;
            }
            body = new String(buf, 0, read);
        }

        switch (path) {
            case "/join": {
                // A name that is empty after trimming is rejected with 400, and a longer name is
                // cut to 16 characters.
                String name = getParam(body, "name").trim();
                if (name.isEmpty()) {
                    writeResponse(out, 400, "application/json", "{\"ok\":false}");
                    return;
                }
                if (name.length() > 16) name = name.substring(0, 16);
                String id = getParam(body, "id");
                synchronized (lock) {
                    // A known player keeps its id; a missing, kicked or unknown
                    // id gets a fresh one.
                    if (id.isEmpty() || kicked.contains(id) || !joined.contains(id))
                        id = randomString(8);
                    joined.add(id);
                }
                // The join event is queued in a second lock block, so other events may be queued
                // between registering the id and this put.
                JSONObject ev = new JSONObject().put("t", "join").put("id", id).put("name", name);
                synchronized (lock) { events.put(ev); }
                JSONObject resp = new JSONObject().put("ok", true).put("id", id);
                writeResponse(out, 200, "application/json", resp.toString());
                break;
            }
            case "/a": {
                String id = getParam(body, "id");
                String c = getParam(body, "c");
                String q = getParam(body, "q");
                synchronized (lock) {
                    // buzzerKick removes kicked ids from joined, so this single check rejects both
                    // unknown and kicked players. The reply is still 200, carrying a kicked flag.
                    if (!joined.contains(id)) {
                        writeResponse(out, 200, "application/json", "{\"ok\":false,\"kicked\":true}");
                        return;
                    }
                }
                JSONObject ev = new JSONObject().put("t", "ans").put("id", id).put("c", c).put("q", q)
                    .put("ts", System.currentTimeMillis());
                synchronized (lock) { events.put(ev); }
                writeResponse(out, 200, "application/json", "{\"ok\":true}");
                break;
            }
            case "/s": {
                String id = getParam(query, "id");
                String payload;
                synchronized (lock) {
                    // An empty id skips the check and gets the state with "p":null. A non-empty id
                    // that is kicked or unknown gets only {"kicked":true}.
                    if (!id.isEmpty() && (kicked.contains(id) || !joined.contains(id))) {
                        payload = "{\"kicked\":true}";
                    } else {
                        JSONObject p = playerData.optJSONObject(id);
                        // state is spliced in as raw text, exactly as buzzerState stored it.
                        payload = "{\"g\":" + state + ",\"p\":" + (p == null ? "null" : p.toString()) + "}";
                    }
                }
                writeResponse(out, 200, "application/json", payload);
                break;
            }
            default: {
                // phone page
                String html;
                try (InputStream is = assets.open("phone.html")) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) bos.write(chunk, 0, n);
                    // Only lowercase a-z characters are kept, so "pt-BR" becomes "pt". An empty
                    // result falls back to "en".
                    String lang = language.replaceAll("[^a-z]", "");
                    html = bos.toString("UTF-8").replace("__LANG__", lang.isEmpty() ? "en" : lang);
                } catch (Exception e) {
                    // Any failure to read the asset serves this plain text instead of the page.
                    html = "Party Box TV";
                }
                writeResponse(out, 200, "text/html; charset=utf-8", html);
                break;
            }
        }
    }

    /**
     * Closing the socket makes the accept loop exit, and shutdownNow interrupts running handlers.
     * The player state is then reset, so a later start begins with no players.
     */
    public final synchronized void stop() {
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        serverSocket = null;
        if (executor != null) executor.shutdownNow();
        executor = null;
        synchronized (lock) {
            events = new JSONArray();
            playerData = new JSONObject();
            state = "{}";
            joined.clear();
            kicked.clear();
        }
    }
}
