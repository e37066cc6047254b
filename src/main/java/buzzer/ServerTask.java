package buzzer;

import java.net.ServerSocket;
import java.net.Socket;

// Runnable shared by the buzzer server and the TTS listener: kind 0 accepts
// connections, kind 1 serves one client, any other kind reports a finished
// utterance to the page.
public final class ServerTask implements Runnable {
    /**
     * Any kind other than 0 or 1 expects owner to be a TtsProgressListener and payload to be a
     * String.
     */
    public final int kind;
    public final Object owner, payload;

    public ServerTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                BuzzerServer self = (BuzzerServer) owner;
                while (true) {
                    ServerSocket ss = (ServerSocket) payload;
                    // The loop ends only after the socket is closed. accept() then throws, the
                    // exception is swallowed, and this check breaks.
                    if (ss.isClosed()) break;
                    try {
                        Socket s = ss.accept();
                        // Each client runs on the pool, so a slow client never holds up accept().
                        self.executor.execute(new ServerTask(self, s, 1));
                    } catch (Exception ignored) {}
                }
                break;
            case 1:
                try (Socket s = (Socket) payload) {
                    // A client that stalls for 8 seconds ends with an exception, which frees its
                    // pool thread.
                    s.setSoTimeout(8000);
                    ((BuzzerServer) owner).handleClient(s);
                } catch (Exception ignored) {}
                break;
            default:  // utterance finished -- see TtsProgressListener
                TtsProgressListener listener = (TtsProgressListener) owner;
                // Single quotes are stripped so the id cannot close the JavaScript string literal.
                String id = ((String) payload).replace("'", "");
                listener.activity.webView.evaluateJavascript(
                    "window.ttsDone&&ttsDone('" + id + "')", null);
                break;
        }
    }
}
