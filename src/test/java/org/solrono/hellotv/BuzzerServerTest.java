/*
 * Drives the buzzer server that the bridge's buzzerStart opens, the way phones would, over real
 * HTTP. Each test starts the server through the bridge of a freshly set-up activity, sends
 * form-encoded posts and GETs to its URL, and checks what the TV side sees by draining buzzerPoll
 * and pushing state with buzzerState. The url field is filled by start, so join and any request on
 * a path below it need start first. The tests cover the start reply with its QR code, joining,
 * answers, state, kicks and stopping.
 */
package org.solrono.hellotv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import buzzer.JsBridge;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Phones against the server that TV.buzzerStart starts: real HTTP on the test namespace's LAN address.
@RunWith(RobolectricTestRunner.class)
public class BuzzerServerTest {
    /**
     * Every test gets its own activity, brought to the resumed state by setup; close takes it down
     * again.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * The bridge object the activity registered on its WebView under the name TV, called directly
     * as the page would call it.
     */
    JsBridge tv = (JsBridge) shadowOf(controller.get().webView).getJavascriptInterface("TV");
    String url;

    @After public void close() { controller.pause().stop().destroy(); }

    String start() throws Exception {
        // Keeps the returned URL for later requests; as the tests check, a repeated start, or a
        // start after a stop, yields the same URL.
        url = new JSONObject(tv.buzzerStart("en")).getString("url");
        return url;
    }

    /** The reply's status and body, as "200 {...}". */
    static String http(String address, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        // A ten-second read timeout makes a server that accepts but never answers fail the test
        // instead of hanging it.
        c.setReadTimeout(10000);
        // A body makes the request a POST carrying that body; null leaves it a plain GET.
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        // Replies of 400 and above carry their body on the error stream, so both branches return a
        // body, e.g. "404 Not found".
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), UTF_8);
        }
    }

    String join(String body) throws Exception {
        // Drops the "200 " prefix, which assumes a three-digit status, then reads the id from the
        // JSON reply; use it only on joins expected to succeed.
        return new JSONObject(http(url + "/join", body).substring(4)).getString("id");
    }

    @Test public void startGivesTheLanUrlWithItsQrCodeAndServesThePhonePage() throws Exception {
        JSONObject started = new JSONObject(tv.buzzerStart("pt-BR"));
        url = started.getString("url");
        // Expects a private-range LAN address, port 8790, and the game's path token as the only
        // path segment.
        assertTrue(url, url.matches("http://(10|172|192)\\.[0-9.]+:8790/" + controller.get().game.pathToken));
        String qr = started.getString("qr");
        assertTrue(qr.startsWith("data:image/png;base64,"));
        // Strips the 22-character data-URL prefix, decodes the PNG and reads it back as a QR code
        // whose text must equal the URL; PURE_BARCODE says the image holds only the code.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qr.substring(22))));
        int w = image.getWidth(), h = image.getHeight();
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
            Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        String page = http(url + "/play", null);
        // The phone page comes in the requested language, reduced from pt-BR to pt, with its
        // language placeholder filled in.
        assertTrue(page.startsWith("200 ") && page.contains("lang=\"pt\"") && !page.contains("__LANG__"));
        // Replacing the token with another lowercase segment must give 404, so only the token path
        // serves the game.
        assertEquals("404 Not found", http(url.replaceAll("/[a-z0-9]+$", "/other"), null));
        assertEquals(url, start());
    }

    @Test public void joinsKeepLiveIdsAndReachTheTvOnce() throws Exception {
        start();
        // A name that form-decodes to a single space is refused with 400.
        assertEquals("400 {\"ok\":false}", http(url + "/join", "name=+"));
        // A long name is accepted, but the TV later sees it cut to 16 characters.
        String id = join("name=Alexandra+the+Great+Quizzer");
        // Rejoining with a live id keeps that id, even under a new name.
        assertEquals(id, join("name=Alex&id=" + id));
        // An id the server never handed out is replaced by a new one.
        String stranger = join("name=Eve&id=unknown");
        assertNotEquals("unknown", stranger);
        JSONArray events = new JSONArray(tv.buzzerPoll());
        // Each of the three joins, including the rejoin, queues one event. Polling hands them over
        // in order and empties the queue, so the next poll returns [].
        assertEquals(3, events.length());
        assertEquals("Alexandra the Gr", events.getJSONObject(0).getString("name"));
        assertEquals("join", events.getJSONObject(1).getString("t"));
        assertEquals(id, events.getJSONObject(1).getString("id"));
        assertEquals("[]", tv.buzzerPoll());
    }

    @Test public void answersStateAndKicks() throws Exception {
        start();
        String id = join("name=Bo");
        // Drains the join event so that the next poll holds only the answer.
        tv.buzzerPoll();
        assertEquals("200 {\"ok\":true}", http(url + "/a", "id=" + id + "&c=2&q=3"));
        JSONObject answer = new JSONArray(tv.buzzerPoll()).getJSONObject(0);
        assertEquals("ans 2 3", answer.getString("t") + " " + answer.getString("c") + " " + answer.getString("q"));
        assertTrue(answer.getLong("ts") > 0);

        // The second argument maps player ids to their own state. /s returns the shared game state
        // as g and only the asking player's entry as p.
        tv.buzzerState("{\"phase\":\"question\",\"n\":3}", "{\"" + id + "\":{\"score\":10,\"choice\":2}}");
        assertEquals("200 {\"g\":{\"phase\":\"question\",\"n\":3},\"p\":{\"score\":10,\"choice\":2}}",
            http(url + "/s?id=" + id, null));
        // Player state that is not valid JSON leaves p null, while the game state still updates.
        tv.buzzerState("{\"phase\":\"reveal\"}", "not json");
        assertEquals("200 {\"g\":{\"phase\":\"reveal\"},\"p\":null}", http(url + "/s?id=" + id, null));

        // After a kick, answers are refused with kicked:true, state requests report only the kick,
        // and rejoining with that id yields a fresh id.
        tv.buzzerKick(id);
        assertEquals("200 {\"ok\":false,\"kicked\":true}", http(url + "/a", "id=" + id + "&c=1&q=3"));
        assertEquals("200 {\"kicked\":true}", http(url + "/s?id=" + id, null));
        assertNotEquals(id, join("name=Bo&id=" + id));
    }

    @Test public void stopClosesAndClearsButKeepsTheToken() throws Exception {
        start();
        String id = join("name=Cy");
        tv.buzzerState("{\"phase\":\"lobby\"}", "{}");
        tv.buzzerStop();
        // The socket is gone once the accept thread, woken by the close, has left accept().
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("buzzer")) t.join(10000);
        try {
            // With the socket closed, the connection is refused outright rather than answered.
            http(url + "/s", null);
            fail("still listening");
        } catch (ConnectException expected) {
        }
        // Stopping also drops any queued events.
        assertEquals("[]", tv.buzzerPoll());
        String before = url;
        // A restart reuses the path token, so the URL is unchanged.
        assertEquals(before, start());
        // Players from before the stop are gone, so the old id now reads as kicked, and the game
        // state pushed before the stop is reset to {}.
        assertEquals("200 {\"kicked\":true}", http(url + "/s?id=" + id, null));
        assertEquals("200 {\"g\":{},\"p\":null}", http(url + "/s", null));
    }
}
