/*
 * Hosts a web game page in a full-screen WebView and connects the TV to it. Remote keys are mapped
 * to short names and sent to the page's tvKey function, and going to the background calls tvPause.
 * The activity also creates a JavaScript interface named TV and a speech engine, and hands itself
 * to those helper objects so they can reach its public fields.
 */
package org.solrono.hellotv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import buzzer.BuzzerServer;
import buzzer.JsBridge;
import buzzer.TtsInitListener;

public class MainActivity extends Activity {

    public WebView webView;
    public BuzzerServer game;
    public TextToSpeech tts;
    /**
     * Volatile so a value written on one thread is seen by reads on other threads without locking.
     */
    public volatile boolean ttsReady = false;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = getSharedPreferences("hellotv", MODE_PRIVATE);

        // Engine setup finishes asynchronously, so the listener gets this activity to report back
        // once setup completes.
        tts = new TextToSpeech(this, new TtsInitListener(this));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0d1220"));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // Lets the page start audio without a tap, since input arrives only as remote keys.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // Added before loadUrl because an injected interface only appears on the next page load.
        webView.addJavascriptInterface(new JsBridge(this), "TV");

        setContentView(webView);
        webView.loadUrl("file:///android_asset/game.html");
        webView.requestFocus(View.FOCUS_DOWN);
    }

    @Override
    public final void onDestroy() {
        // game may never have been assigned, hence the null check.
        if (game != null) game.stop();
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pause game play while app is backgrounded.
        webView.evaluateJavascript("window.tvPause&&window.tvPause()", null);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int kc = event.getKeyCode();
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        // Only the first down event of a press is forwarded; a held key repeats with repeatCount
        // above zero and takes the other branch.
        if (isDown && event.getRepeatCount() == 0) {
            String key = null;
            switch (kc) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = "ok"; break;
                case KeyEvent.KEYCODE_BACK:   key = "back"; break;
                case KeyEvent.KEYCODE_ESCAPE: key = "back"; break;
                case KeyEvent.KEYCODE_MENU:   key = "menu"; break;
                case KeyEvent.KEYCODE_PROG_RED:     key = "a0"; break;
                case KeyEvent.KEYCODE_PROG_GREEN:   key = "a1"; break;
                case KeyEvent.KEYCODE_PROG_YELLOW:  key = "a2"; break;
                case KeyEvent.KEYCODE_PROG_BLUE:    key = "a3"; break;
            }
            if (key != null) {
                // The && guard makes the call do nothing when the page has not defined tvKey.
                webView.evaluateJavascript(
                    "window.tvKey&&window.tvKey('" + key + "')", null);
                return true;
            }
        } else if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // ----- TTS voice state -----
    public Voice selectedVoice;
    /**
     * Set before searching, so a search that fails or finds nothing is not retried.
     */
    public boolean voiceSearched = false;
    public Voice defaultVoice;

    // Looks for an offline en-US voice whose name contains one of the hints,
    // tried in order; the search runs only once and its result is cached.
    public static Voice findVoice(MainActivity activity) {
        if (activity.voiceSearched) {
            return activity.selectedVoice;
        }
        activity.voiceSearched = true;
        try {
            // Each hint is checked against every voice before the next hint is tried, so a voice
            // matching male is chosen only when none matches the first three.
            String[] hints = {"iom", "iol", "tpd", "male"};
            for (String hint : hints) {
                for (Voice v : activity.tts.getVoices()) {
                    if (v.getLocale().getLanguage().equals("en")
                            && "US".equals(v.getLocale().getCountry())
                            && v.getName().toLowerCase().contains(hint)
                            && !v.isNetworkConnectionRequired()) {
                        activity.selectedVoice = v;
                        return v;
                    }
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }

    // ===== Persistence =====
    public SharedPreferences prefs;

}
