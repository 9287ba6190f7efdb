/*
 * Replaces sendPluginResult so results never reach the web view and instead queue up for next.
 * next waits up to 10 s for each one, so answers sent from background threads are still caught.
 */
package ai.withchat;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/** A CallbackContext that keeps what a plugin sends, for the test to read in order. */
public class RecordingCallback extends CallbackContext {
    public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    public RecordingCallback(CordovaWebView webView) { super("test", webView); }

    /**
     * Overriding this skips CallbackContext's own finished check. An answer sent after a final one
     * is still recorded, which lets tests assert that none came.
     */
    @Override public void sendPluginResult(PluginResult result) { results.add(result); }

    public PluginResult next() throws InterruptedException {
        PluginResult r = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result within 10 s", r);
        return r;
    }
}
