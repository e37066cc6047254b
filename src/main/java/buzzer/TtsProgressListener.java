/*
 * Each end of speech becomes a ServerTask of kind 2 posted to the WebView. That task calls the
 * page's ttsDone with the utterance id, after removing any single quotes from it. The start
 * callback is ignored.
 */
package buzzer;

import android.speech.tts.UtteranceProgressListener;
import android.view.View;

import org.solrono.hellotv.MainActivity;

// Tells the page when each utterance ends; an error is reported as done too.
public final class TtsProgressListener extends UtteranceProgressListener {
    public final MainActivity activity;

    public TtsProgressListener(MainActivity activity) { super(); this.activity = activity; }

    @Override public final void onStart(String utteranceId) {}

    @Override public final void onDone(String utteranceId) {
        View view = activity.webView;
        // Nothing is reported while the activity has no WebView.
        if (view != null) {
            // Posting moves the call off the speech engine's callback thread and onto the
            // WebView's thread, where evaluateJavascript runs.
            view.post(new ServerTask(this, utteranceId, 2));
        }
    }

    @Override public final void onError(String utteranceId) {
        onDone(utteranceId);
    }
}
