/*
 * Checks the activity's side of the TV app under Robolectric. It covers the page it loads and the
 * bridge it registers, how remote key events become page scripts, and what pause and destroy do to
 * the page, the buzzer server and the speech engine. It also checks that settings persist across
 * activities and that exit finishes the activity. Page scripts are read back as the shadow
 * WebView's last evaluated JavaScript.
 */
package org.solrono.hellotv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.WindowManager;

import buzzer.JsBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The app and the remote: start, keys, pause, close, saved settings, language, leave.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    JsBridge tv = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("TV");

    /**
     * An activity that a test has already destroyed is not taken through the lifecycle a second
     * time.
     */
    @After public void close() { if (!activity.isDestroyed()) controller.pause().stop().destroy(); }

    @Test public void startLoadsTheGamePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/game.html", shadowOf(activity.webView).getLastLoadedUrl());
        // Opening the asset shows that game.html ships with the app; the call throws if it is
        // absent.
        activity.getAssets().open("game.html").close();
        assertNotNull(tv);
        // The window keeps the screen on.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    String lastEvaluated() { return shadowOf(activity.webView).getLastEvaluatedJavascript(); }

    /**
     * Builds an event with zero down and event times and the given repeat count, and returns
     * whether the activity consumed it.
     */
    boolean key(int action, int code, int repeat) {
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test public void remoteKeysReachThePageOnce() {
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE};
        String[] keys = {"ok", "back", "back", "menu", "a0", "a1", "a2", "a3"};
        // Each remote key pressed once is consumed and passed to the page's tvKey by name; BACK
        // and ESCAPE both become back.
        for (int i = 0; i < codes.length; i++) {
            assertTrue(key(KeyEvent.ACTION_DOWN, codes[i], 0));
            assertEquals("window.tvKey&&window.tvKey('" + keys[i] + "')", lastEvaluated());
        }
        // An auto-repeated colour key is not consumed, but a repeated BACK is. BACK and ESCAPE
        // releases are swallowed without sending a script, so the last script is still a3.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 1));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0));
        assertEquals("window.tvKey&&window.tvKey('a3')", lastEvaluated());
        // Keys outside the map go back to the system, and BACK never finishes the activity by
        // itself.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0));
        assertFalse(activity.isFinishing());
    }

    @Test public void pauseTellsThePageAndDestroyStopsServerAndSpeech() {
        tv.buzzerStart("en");
        controller.pause();
        assertEquals("window.tvPause&&window.tvPause()", lastEvaluated());
        controller.stop().destroy();
        // Destroy clears the server socket opened by the earlier start and shuts the speech engine
        // down.
        assertNull(activity.game.serverSocket);
        assertTrue(shadowOf(activity.tts).isShutdown());
    }

    @Test public void settingsSurviveANewActivityAndExitFinishes() {
        // An unset setting reads as the empty string.
        assertEquals("", tv.get("best"));
        tv.set("best", "40");
        controller.pause().stop().destroy();
        // A brand-new activity, with its own bridge, must see the value the first one stored.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tv = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("TV");
        assertEquals("40", tv.get("best"));
        // lang follows the default locale at the moment of the call and keeps only the language
        // part.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("pt-BR"));
        assertEquals("pt", tv.lang());
        tv.exit();
        assertTrue(activity.isFinishing());
    }
}
