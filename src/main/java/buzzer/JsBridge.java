/*
 * Exposes the methods the WebView page calls. They cover speech through the activity's
 * TextToSpeech, preferences, the device language, closing the activity, and control of the buzzer
 * server. buzzerStart lazily creates the server, binds it, starts the accept thread and returns
 * the join URL plus a QR image. The page then drains phone events with buzzerPoll, pushes state
 * with buzzerState and blocks players with buzzerKick. Actions that need the UI thread, such as
 * opening settings or finishing, are handed to runOnUiThread as UiTask runnables.
 */
package buzzer;

import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.solrono.hellotv.MainActivity;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface public void showAd() {
    }

    @JavascriptInterface public void speak(String text, float rate) {
        if (activity.tts == null || !activity.ttsReady) return;
        // A rate of zero or less becomes 0.9. QUEUE_FLUSH drops anything still queued, and the
        // voice is left as the last speakV call set it.
        activity.tts.setSpeechRate(rate <= 0 ? 0.9f : rate);
        activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hello");
    }

    // Speaks with the voice chosen by mode: 1 = MainActivity.findVoice, otherwise
    // the remembered default voice. The utterance id is what the page's ttsDone
    // receives when speaking ends.
    @JavascriptInterface public void speakV(String text, float rate, int mode, String utteranceId) {
        if (activity.tts == null || !activity.ttsReady) return;
        try {
            // A failure while choosing or setting the voice is swallowed, and speech goes on with
            // the current voice.
            Voice v = (mode == 1) ? MainActivity.findVoice(activity) : activity.defaultVoice;
            if (v != null) activity.tts.setVoice(v);
        } catch (Throwable ignored) {}
        activity.tts.setSpeechRate(rate <= 0 ? 0.9f : rate);
        String uid = (utteranceId == null || utteranceId.isEmpty()) ? "hello" : utteranceId;
        activity.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, uid);
    }

    @JavascriptInterface public void stopSpeak() {
        if (activity.tts != null) activity.tts.stop();
    }

    @JavascriptInterface public boolean ttsReady() { return activity.ttsReady; }

    @JavascriptInterface public void ttsSettings() {
        activity.runOnUiThread(new UiTask(this, 1));
    }

    @JavascriptInterface public void buzzerKick(String id) {
        // Both sets change under the server lock, so /join, /a and /s never see a half-applied
        // kick.
        if (activity.game != null) synchronized (activity.game.lock) {
            activity.game.kicked.add(id);
            activity.game.joined.remove(id);
        }
    }

    @JavascriptInterface public String buzzerPoll() {
        // Returns "[]" before any server exists.
        if (activity.game == null) return "[]";
        synchronized (activity.game.lock) {
            // Reading and replacing happen under one lock, so each event is returned by exactly
            // one poll.
            String out = activity.game.events.toString();
            activity.game.events = new JSONArray();
            return out;
        }
    }

    @JavascriptInterface public String buzzerStart(String lang) {
        if (activity.game == null)
            activity.game = new BuzzerServer(activity.getAssets());
        // The language is updated on every call, even when the server is already running.
        activity.game.language = lang;
        BuzzerServer server = activity.game;
        // Listen on port 8790 (any free port if that fails) unless already running.
        synchronized (server) {
            ServerSocket current = server.serverSocket;
            if (current == null || current.isClosed()) {
                try {
                    server.serverSocket = new ServerSocket();
                    // Set before bind so the fixed port can be rebound soon after a previous
                    // socket on it was closed.
                    server.serverSocket.setReuseAddress(true);
                    server.serverSocket.bind(new InetSocketAddress(8790));
                } catch (Exception e) {
                    // The socket that failed to bind is closed before it is replaced.
                    try { server.serverSocket.close(); } catch (Exception ignored) {}
                    try {
                        server.serverSocket = new ServerSocket(0);
                    } catch (Exception e2) {
                        server.serverSocket = null;
                        // With no socket at all, the page gets "" and no thread is started.
                        return "";
                    }
                }
                // A fresh pool is created on each start, because stop shuts the old one down and
                // sets it to null.
                server.executor = Executors.newFixedThreadPool(8);
                Thread thread = new Thread(new ServerTask(server, server.serverSocket, 0), "buzzer");
                // As a daemon, the accept thread does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
        // First site-local IPv4 address of an up, non-loopback interface other than tun/ppp.
        String host = null;
        try {
            // The labeled break ends both loops at the first matching address.
            search:
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName();
                if (name.startsWith("tun") || name.startsWith("ppp")) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        host = address.getHostAddress();
                        break search;
                    }
                }
            }
        } catch (Exception ignored) {}
        String url = null;
        if (host != null && server.serverSocket != null)
            url = "http://" + host + ":" + server.serverSocket.getLocalPort() + "/" + server.pathToken;
        if (url == null) return "";
        // QR code of the join URL as a PNG data URI.
        String qr = "";
        try {
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            // Width and height of 0 give the smallest matrix, one pixel per module, with a
            // one-module margin.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = matrix.get(x, y) ? 0xFF0B0E22 : 0xFFFFFFFF;
            Bitmap bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            // NO_WRAP keeps the base64 on one line. Any failure in encoding leaves qr empty, while
            // the URL is still returned.
            qr = "data:image/png;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {}
        return "{\"url\":\"" + url + "\",\"qr\":\"" + qr + "\"}";
    }

    @JavascriptInterface public void buzzerState(String g, String p) {
        if (activity.game != null) synchronized (activity.game.lock) {
            // g is stored unparsed and spliced into /s replies, with null becoming "{}". p is
            // parsed, and invalid JSON becomes an empty object.
            activity.game.state = (g == null) ? "{}" : g;
            String pv = (p == null) ? "{}" : p;
            try { activity.game.playerData = new JSONObject(pv); }
            catch (Exception e) { activity.game.playerData = new JSONObject(); }
        }
    }

    @JavascriptInterface public void buzzerStop() {
        if (activity.game != null) activity.game.stop();
    }

    @JavascriptInterface public String get(String key) {
        // A missing key reads as "".
        return activity.prefs.getString(key, "");
    }

    @JavascriptInterface public void set(String key, String value) {
        // apply saves the change asynchronously.
        activity.prefs.edit().putString(key, value).apply();
    }

    // Device language code.
    @JavascriptInterface public String lang() {
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public void exit() {
        // UiTask kind 0 finishes the activity on the UI thread.
        activity.runOnUiThread(new UiTask(activity, 0));
    }
}
