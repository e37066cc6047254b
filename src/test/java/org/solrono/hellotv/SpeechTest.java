/*
 * Exercises the activity's speech through the TV bridge, using Robolectric's shadow text-to-speech
 * engine. Each test fires the engine's init callback by hand with success or error, then speaks
 * through the bridge and checks what the shadow recorded. Languages and voices are registered on
 * the shadow before init, so the activity's choice of voice can be checked. The progress listener
 * installed on success turns each utterance end into a ttsDone script on the page. The last test
 * covers the settings shortcut and its fallback to a store page.
 */
package org.solrono.hellotv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.Voice;

import buzzer.JsBridge;
import buzzer.TtsProgressListener;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

// Speech through the TV bridge: engine start, speaking, voices, the end of an utterance, settings.
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    JsBridge tv = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("TV");
    ShadowTextToSpeech engine = shadowOf(activity.tts);

    @After public void close() { controller.pause().stop().destroy(); }

    /**
     * Builds a voice with normal quality and latency and no features; network marks it as needing
     * a connection.
     */
    static Voice voice(String name, Locale locale, boolean network) {
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, Collections.emptySet());
    }

    String lastEvaluated() {
        // Runs whatever is queued on the main looper first, so scripts posted there are evaluated
        // before the read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test public void failedInitSpeaksNothing() {
        // After a failed init, the bridge reports not ready, no progress listener is installed and
        // speak is ignored.
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(tv.ttsReady());
        assertNull(engine.getUtteranceProgressListener());
        tv.speak("hello", 1);
        assertNull(engine.getLastSpokenText());
    }

    @Test public void initPicksUsEnglishThenSpeaks() {
        // US English is the only available language, so init settles on Locale.US.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tv.ttsReady());
        assertEquals(Locale.US, engine.getCurrentLanguage());
        assertTrue(engine.getUtteranceProgressListener() instanceof TtsProgressListener);
        tv.speak("Alice wins", 0);
        assertEquals("Alice wins", engine.getLastSpokenText());
        // Reads the parameter bundle that the engine keeps in its private mParams field, to check
        // the speech rate the activity passed.
        Bundle params = ReflectionHelpers.getField(activity.tts, "mParams");
        assertEquals(90, params.getInt(Engine.KEY_PARAM_RATE));
        tv.stopSpeak();
        assertTrue(engine.isStopped());
    }

    @Test public void modeOnePicksTheHintedOfflineUsVoiceAndOtherModesTheDefault() {
        // The standard voice is set as the engine's voice before init. Three candidates share the
        // iom name part: one needs the network, one is British and one is local US.
        Voice standard = voice("en-us-x-sfg-local", Locale.US, false);
        Voice tpd = voice("en-us-x-tpd-local", Locale.US, false);
        Voice iom = voice("en-us-x-iom-local", Locale.US, false);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(voice("en-us-x-iom-network", Locale.US, true));
        ShadowTextToSpeech.addVoice(voice("en-gb-x-iom-local", Locale.UK, false));
        ShadowTextToSpeech.addVoice(tpd);
        ShadowTextToSpeech.addVoice(iom);
        ShadowTextToSpeech.addVoice(standard);
        activity.tts.setVoice(standard);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Mode 1 switches to the local US iom voice, passing over tpd, the network voice and the
        // UK voice. Mode 0 restores the standard voice, and a later mode 1 switches back before
        // speaking.
        tv.speakV("Question one", 1, 1, "q1");
        assertEquals(iom, engine.getCurrentVoice());
        tv.speakV("Bob wins", 1, 0, "");
        assertEquals(standard, engine.getCurrentVoice());
        tv.speakV("Question two", 1, 1, "q2");
        assertEquals(iom, engine.getCurrentVoice());
        assertEquals("Question two", engine.getLastSpokenText());
    }

    @Test public void findVoiceStaysNullWhenNoHintedVoiceExists() {
        Voice standard = voice("en-us-x-sfg-local", Locale.US, false);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(standard);
        activity.tts.setVoice(standard);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With only the standard voice there is no match; asking twice checks that a repeated
        // lookup also stays null.
        assertNull(MainActivity.findVoice(activity));
        assertNull(MainActivity.findVoice(activity));
    }

    @Test public void utteranceEndOrErrorCallsTtsDone() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The quote in q'1 is dropped from the id, so it cannot close the quoted argument of the
        // ttsDone call early.
        engine.getUtteranceProgressListener().onDone("q'1");
        assertEquals("window.ttsDone&&ttsDone('q1')", lastEvaluated());
        // An error ends an utterance the same way as done.
        engine.getUtteranceProgressListener().onError("q2");
        assertEquals("window.ttsDone&&ttsDone('q2')", lastEvaluated());
    }

    @Test public void ttsSettingsOpensSettingsElseTheStorePage() {
        // By default Robolectric lets any intent start, so the first call opens the TTS settings
        // action.
        tv.ttsSettings();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // From here on, unresolvable intents fail. The settings action has no resolver, so the
        // bridge falls back to the store page, which is registered as resolvable.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.google.android.tts"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
        tv.ttsSettings();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
