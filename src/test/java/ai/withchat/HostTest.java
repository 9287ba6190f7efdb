/*
 * Starts a HostActivity and checks what config.xml and the onload WithchatDownload plugin set up
 * before any test action. That covers the three plugins by service name, the JavaScript bridge,
 * download listener and notification channel on the WebView, and the script injected after each
 * page load.
 */
package ai.withchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.withchat.cardscan.WithchatCardScan;
import ai.withchat.download.WithchatDownload;
import ai.withchat.socket.WithchatSocket;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test public void configLoadsPluginsAndDownloadHooksTheWebViewAtStart() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).create().get();
        assertTrue(host.plugin("WithchatCardScan") instanceof WithchatCardScan);
        assertTrue(host.plugin("WithchatSocket") instanceof WithchatSocket);
        // job 3: onload plugin started with the app, bridge, download listener and channel in place
        ShadowWebView web = shadowOf((WebView) host.appView.getView());
        // These checks run before plugin("WithchatDownload") is first asked for. They therefore
        // show the plugin did its setup at start and not on first lookup.
        assertTrue(web.getJavascriptInterface("WithchatDownloadNative") != null);
        assertNotNull(web.getDownloadListener());
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("withchat_downloads"));
        assertTrue(host.plugin("WithchatDownload") instanceof WithchatDownload);
        // job 4: each finished page load injects the blob-name hook
        host.appView.getPluginManager().postMessage("onPageFinished", "https://app.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("__wcBlobNames"));
    }
}
