package buzzer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.solrono.hellotv.MainActivity;

// Runnables for runOnUiThread: kind 0 closes the activity, any other kind opens
// the TTS settings (falling back to the TTS engine's store page).
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                ((MainActivity) target).finish();
                break;
            default:  // ttsSettings
                // For this kind, target must be a JsBridge, otherwise the cast throws.
                Context ctx = ((JsBridge) target).activity;
                try {
                    // If no activity handles the settings action, the store page is tried. If that
                    // also fails, nothing happens.
                    ctx.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (Exception e) {
                    try {
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.tts")));
                    } catch (Exception ignored) {}
                }
                break;
        }
    }
}
