package buzzer;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.solrono.hellotv.MainActivity;

// Once the engine is ready: picks US (else UK) English, remembers the engine's
// current voice and registers the utterance listener.
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(MainActivity activity) { this.activity = activity; }

    @Override public final void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            // On failure ttsReady and the progress listener are left untouched.
            return;
        }
        int r = activity.tts.setLanguage(Locale.US);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            r = activity.tts.setLanguage(Locale.UK);
        }
        // Any result other than missing data or unsupported counts as ready, including
        // country-only matches.
        activity.ttsReady = (r != TextToSpeech.LANG_MISSING_DATA
            && r != TextToSpeech.LANG_NOT_SUPPORTED);
        // Remember the default voice.
        try { activity.defaultVoice = activity.tts.getVoice(); } catch (Throwable ignored) {}
        activity.tts.setOnUtteranceProgressListener(new TtsProgressListener(activity));
    }
}
