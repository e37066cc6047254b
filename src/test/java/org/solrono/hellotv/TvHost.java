/*
 * Runs the whole app in one long Robolectric test and shows its page in a real browser. A local
 * HTTP server on port 8791 serves the WebView's asset with a script injected into its head, and
 * that script stands in for the WebView. Bridge calls from the page become synchronous posts to
 * /call/, which invoke the bridge's annotated methods by reflection. Scripts the activity
 * evaluates are queued by the Screen shadow and fetched by the page every 100 ms, and remote keys
 * and visibility changes come back as posts that are replayed on the main looper. The test thread
 * advances the main looper in 20 ms steps, prints newly spoken text, and ends when the activity
 * finishes or the time limit passes.
 */
package org.solrono.hellotv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start of the app here: the host's part that Android would do, on Robolectric. A speech engine
 * with US English and two offline voices, the app's own start, and a browser at
 * http://127.0.0.1:8791/ as the TV screen and the WebView's script engine: the page calls the "TV"
 * bridge through synchronous requests, keys stand for the remote, hiding the page pauses the app.
 * Run: ./netns.sh mvn -o -B test -Dtest=TvHost [-Dtv.minutes=60]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TvHost.Screen.class)
public class TvHost {
    /**
     * Filled by the Screen shadow and drained by the /scripts handler on server pool threads, so
     * it has to be a concurrent queue.
     */
    static final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();
    /**
     * Browser key names the page forwards, mapped to the Android key codes the activity handles.
     * The key set is also written into the page script, so only these keys are intercepted.
     */
    static final Map<String, Integer> REMOTE = Map.of("Escape", KeyEvent.KEYCODE_BACK, "m", KeyEvent.KEYCODE_MENU,
        " ", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "r", KeyEvent.KEYCODE_PROG_RED, "g", KeyEvent.KEYCODE_PROG_GREEN,
        "y", KeyEvent.KEYCODE_PROG_YELLOW, "b", KeyEvent.KEYCODE_PROG_BLUE);

    /** The WebView's scripts go to the page in the browser, in order. */
    @Implements(WebView.class)
    public static class Screen extends ShadowWebView {
        /**
         * The callback is never invoked, so evaluated scripts never return a value to the
         * activity.
         */
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); }
    }

    ActivityController<MainActivity> controller;
    /**
     * Tracks whether the activity is paused by a visibility change, so that teardown pauses only a
     * running activity.
     */
    volatile boolean paused;

    @Test public void run() throws Exception {
        Voice standard = new Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(standard);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-iom-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowTextToSpeech engine = shadowOf(activity.tts);
        // Sets the standard voice as the engine's voice before init, as the speech tests do.
        activity.tts.setVoice(standard);
        Handler main = new Handler(Looper.getMainLooper());
        // Init success is posted, so it runs on the first idle of the loop below rather than
        // during setup.
        main.post(() -> engine.getOnInitListener().onInit(TextToSpeech.SUCCESS));

        Object bridge = shadowOf(activity.webView).getJavascriptInterface("TV");
        Map<String, Method> methods = new HashMap<>();
        // Only methods annotated for JavaScript are exposed, keyed by name.
        for (Method m : bridge.getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) methods.put(m.getName(), m);
        // Inserted right after <head>, ahead of the page's own scripts. Each TV method sends its
        // arguments as a JSON array and returns element 0 of the array it gets back, so null or a
        // bare string survives JSON.parse. The keydown listener runs in the capture phase and
        // hides remote keys from the page. (0, eval) runs queued scripts in global scope.
        String host = "<script>(function () {\n"
            + "function req(method, path, body) { var x = new XMLHttpRequest(); x.open(method, path, false); x.send(body); return x.responseText; }\n"
            + "window.TV = {};\n"
            + new JSONArray(methods.keySet()) + ".forEach(function (m) { TV[m] = function () {\n"
            + "  return JSON.parse(req('POST', '/call/' + m, JSON.stringify([].slice.call(arguments))))[0]; }; });\n"
            + "document.addEventListener('keydown', function (e) {\n"
            + "  if (" + new JSONArray(REMOTE.keySet()) + ".indexOf(e.key) >= 0) { e.preventDefault(); e.stopImmediatePropagation(); req('POST', '/key', e.key); }\n"
            + "}, true);\n"
            + "document.addEventListener('visibilitychange', function () { req('POST', '/visible', String(!document.hidden)); });\n"
            + "setInterval(function () { JSON.parse(req('GET', '/scripts')).forEach(function (s) { (0, eval)(s); }); }, 100);\n"
            + "})();</script>";

        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8791), 0);
        // A cached pool lets a blocking bridge call and the script poll run at the same time
        // instead of waiting on each other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), type = "application/json", reply = "";
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            try {
                if (path.startsWith("/call/")) {
                    // Runs on the server thread, off the main looper, as WebView bridge calls run
                    // off the UI thread. An unknown method name throws, and the page gets a 500.
                    reply = new JSONArray().put(call(bridge, methods.get(path.substring(6)), new JSONArray(body))).toString();
                } else if (path.equals("/scripts")) {
                    JSONArray queued = new JSONArray();
                    // Drains everything queued so far, oldest first, so the page runs scripts in
                    // the order the activity evaluated them.
                    for (String s; (s = scripts.poll()) != null; ) queued.put(s);
                    reply = queued.toString();
                } else if (path.equals("/key")) {
                    // A key outside REMOTE fails unboxing here and gets a 500; the page script
                    // sends only mapped keys.
                    int code = REMOTE.get(body);
                    // A down event and an up event, both with repeat 0, dispatched on the main
                    // looper like real key input, so each press reaches the page once.
                    main.post(() -> {
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    });
                } else if (path.equals("/visible")) {
                    main.post(() -> {
                        if (body.equals("true") == paused) return;
                        paused = !paused;
                        if (paused) controller.pause(); else controller.resume();
                    });
                } else {
                    // Any other path serves the asset the WebView last loaded, so the page the
                    // activity chose appears at the root. The host script follows every literal
                    // <head>, and a page without one gets no script.
                    String asset = shadowOf(activity.webView).getLastLoadedUrl().replace("file:///android_asset/", "");
                    try (InputStream in = activity.getAssets().open(asset)) {
                        reply = new String(in.readAllBytes(), UTF_8).replace("<head>", "<head>" + host);
                    }
                    type = "text/html; charset=utf-8";
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                byte[] bytes = reply.getBytes(UTF_8);
                // The content length is the UTF-8 byte count, which exceeds the character count
                // when characters take several bytes.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures are logged and answered with 500 and no body.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("TV screen: http://127.0.0.1:8791/ (keys: Esc back, m menu, space play/pause, r g y b colours)");

        // The run time comes from the tv.minutes system property, 60 by default; e.g.
        // -Dtv.minutes=5 ends after 300000 ms.
        long end = System.currentTimeMillis() + Long.getLong("tv.minutes", 60) * 60_000;
        int spoken = 0;
        // Ends once the page calls exit and the activity is finishing, or at the time limit.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 20 ms and runs whatever falls due, including the
            // posted init, key and visibility tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // spoken counts the texts already printed, so each spoken text is printed once.
            for (List<String> texts = engine.getSpokenTextList(); spoken < texts.size(); spoken++)
                System.out.println("TTS: " + texts.get(spoken));
            // The real sleep keeps the loop from spinning and gives the server threads time to
            // run.
            Thread.sleep(20);
        }
        // The lifecycle passes through pause before stop, so an activity that is still running is
        // paused first.
        if (!paused) controller.pause();
        controller.stop().destroy();
        // Stops immediately, without waiting for open exchanges.
        server.stop(0);
    }

    /** Calls the bridge's method with the page's arguments as its parameter types. */
    static Object call(Object bridge, Method m, JSONArray args) throws Exception {
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Absent or null arguments become null for String parameters and 0 otherwise. String
            // parameters take any value's text, e.g. 40 becomes "40"; float and int take the
            // number's value, so 2.7 becomes 2 for int; other types get the JSON value as is.
            // Arguments beyond the parameter list are ignored.
            Object v = args.opt(i);
            if (v == null || v == JSONObject.NULL) values[i] = types[i] == String.class ? null : 0;
            else if (types[i] == String.class) values[i] = String.valueOf(v);
            else if (types[i] == float.class) values[i] = ((Number) v).floatValue();
            else if (types[i] == int.class) values[i] = ((Number) v).intValue();
            else values[i] = v;
        }
        Object result = m.invoke(bridge, values);
        // A null result becomes JSON null, so the reply array still has an element 0 and the page
        // receives null.
        return result == null ? JSONObject.NULL : result;
    }
}
