/*
 * Checks how the WithchatDownload plugin saves what the WebView offers for download, by calling
 * the DownloadListener it installs at startup and reading back Robolectric's shadows. data: URLs
 * are decoded and written to MediaStore Downloads rows. blob: URLs go through page JavaScript that
 * answers on the WithchatDownloadNative bridge. http(s) URLs are handed to DownloadManager, after
 * a ranged probe when no file name is known. Shared files are written to a cache folder and
 * offered through a FileProvider chooser. Saves are numbered from 1 in each test, and streamFor
 * and assertSaved tie save n to row n, update n and notification 7100 + n.
 */
package ai.withchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The failure toast text the plugin shows. Tests compare it whole.
     */
    private static final String FAILED = "다운로드에 실패했습니다.";
    private HostActivity host;
    private ShadowWebView web;
    private DownloadListener listener;
    private ShadowContentResolver resolver;

    @Before public void start() {
        host = Robolectric.buildActivity(HostActivity.class).create().get();
        web = shadowOf((WebView) host.appView.getView());
        listener = web.getDownloadListener();
        resolver = shadowOf(host.getContentResolver());
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Collects the bytes that the n-th save writes to the MediaStore row it inserts. */
    private ByteArrayOutputStream streamFor(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Robolectric's resolver hands this stream out when the plugin opens row n. The test
        // counts on row ids following the insert order, and the stream must be registered before
        // the save happens.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n), out);
        return out;
    }

    /** Checks the n-th saved download: its MediaStore row, the publishing update and the notification. */
    private void assertSaved(int n, String name, String mime) {
        // Inserts and updates are recorded in order, so save n sits at index n - 1.
        ContentValues row = resolver.getInsertStatements().get(n - 1).getContentValues();
        assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(mime, row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/WITHCHAT", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The update that sets IS_PENDING back to 0 makes the MediaStore row visible once its
        // bytes are written.
        assertEquals(Integer.valueOf(0),
            resolver.getUpdateStatements().get(n - 1).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The toast is posted to the main looper, so it only shows after idling.
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Download/WITHCHAT/" + name));
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are 7100 plus the save number, so the first save uses 7101.
        Notification note = shadowOf(nm).getNotification(7100 + n);
        assertEquals("withchat_downloads", note.getChannelId());
        // Tapping the notification must open the saved row itself with ACTION_VIEW.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + n, open.getData().toString());
    }

    @Test public void dataUrlsAreSavedToDownloadsWithANotification() throws Exception {
        ByteArrayOutputStream first = streamFor(1), second = streamFor(2);
        // aGVsbG8= must decode to hello. The name comes from the Content-Disposition filename and
        // the MIME type comes from the data URL.
        listener.onDownloadStart("data:text/plain;base64,aGVsbG8=", "UA", "attachment; filename=\"note.txt\"", "", 5);
        assertArrayEquals("hello".getBytes(), first.toByteArray());
        assertSaved(1, "note.txt", "text/plain");
        // Without ;base64 the payload is percent-decoded: %2C gives a comma and %20 gives a space,
        // so a%2Cb%20c becomes "a,b c".
        listener.onDownloadStart("data:text/csv,a%2Cb%20c", "UA", "attachment; filename=\"t.csv\"", "", 5);
        assertEquals("a,b c", second.toString("UTF-8"));
        assertSaved(2, "t.csv", "text/csv");

        // This data URL has no comma and so no payload. The listener must fail with the toast
        // instead of saving.
        listener.onDownloadStart("data:text/plain", "UA", null, "", 0);
        idle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    private Object callBridge(String method, Object... args) throws Exception {
        // The bridge is the object the plugin registered on the WebView. Its methods are called by
        // reflection with all-String parameters, the types the page passes.
        Object bridge = web.getJavascriptInterface("WithchatDownloadNative");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // setAccessible lets the call through even when the bridge's class is not public.
        m.setAccessible(true);
        return m.invoke(bridge, args);
    }

    @Test public void blobUrlsAreReadByThePageAndSavedThroughTheBridge() throws Exception {
        ByteArrayOutputStream out = streamFor(1);
        // A blob URL can only be read inside the page. The listener therefore evaluates JavaScript
        // that fetches it and calls saveBase64 back.
        listener.onDownloadStart("blob:https://app.example/5f2c", "UA", "", "application/pdf", 3);
        idle();
        String js = web.getLastEvaluatedJavascript();
        // The blob URL must appear JSON-quoted, so it is embedded as a string literal in the
        // script.
        assertTrue(js, js.contains(JSONObject.quote("blob:https://app.example/5f2c")) && js.contains("WithchatDownloadNative.saveBase64"));
        // the page answers through the bridge
        callBridge("saveBase64", "a/b.pdf", "application/pdf", Base64.encodeToString("%PDF".getBytes(), Base64.NO_WRAP));
        assertArrayEquals("%PDF".getBytes(), out.toByteArray());
        // The slash in a/b.pdf becomes an underscore, which keeps the file directly in
        // Download/WITHCHAT.
        assertSaved(1, "a_b.pdf", "application/pdf");

        // fail is the page's error path. Its reason is not shown, only the common failure toast.
        callBridge("fail", "TypeError");
        idle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    private DownloadManager.Request lastRequest(int count) throws InterruptedException {
        ShadowDownloadManager dm = shadowOf((DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE));
        // Requests can arrive after onDownloadStart returns, so this polls every 50 ms, for up to
        // about 5 s, until count requests exist.
        for (int i = 0; i < 100 && dm.getRequestCount() < count; i++) Thread.sleep(50);
        assertEquals(count, dm.getRequestCount());
        return dm.getRequest(count - 1); // ids count from 0
    }

    @Test public void httpDownloadWithANameGoesToDownloadManagerWithCookies() throws Exception {
        listener.onDownloadStart("ftp://files.example/a.bin", "UA/1", "", "", 1); // only logged
        // The cookie set for the download URL must be copied into the request's Cookie header, and
        // the page's user agent into User-Agent.
        CookieManager.getInstance().setCookie("https://files.example/get", "sid=abc");
        listener.onDownloadStart("https://files.example/get?id=1", "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 9);
        DownloadManager.Request req = lastRequest(1);
        assertEquals("report.pdf", shadowOf(req).getTitle().toString());
        List<android.util.Pair<String, String>> headers = shadowOf(req).getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(android.util.Pair.create("User-Agent", "UA/1")));
        assertTrue(headers.toString(), headers.contains(android.util.Pair.create("Cookie", "sid=abc")));
        // The destination is the public Download/WITHCHAT folder with the name from
        // Content-Disposition.
        assertTrue(shadowOf(req).getDestination().toString().endsWith("/Download/WITHCHAT/report.pdf"));
        idle();
        // There must be exactly one toast. The ftp URL above raised none, and only the started
        // download did.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("다운로드 시작: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test public void httpDownloadWithoutANameProbesTheServerFirst() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 206 response with a one-byte body answers the ranged probe. The name comes from these
        // headers, and so does the MIME type, stripped of its charset parameter.
        server.enqueue(new MockResponse().setResponseCode(206)
            .setHeader("Content-Disposition", "attachment; filename=\"invoice.pdf\"")
            .setHeader("Content-Type", "application/pdf; charset=binary").setBody("x"));
        server.start();
        // There is no Content-Disposition and only a generic octet-stream type, so the plugin asks
        // the server before enqueueing.
        listener.onDownloadStart(server.url("/dl/123").toString(), "UA", "", "application/octet-stream", 0);
        DownloadManager.Request req = lastRequest(1);
        // bytes=0-0 asks for the first byte only, so the probe stays small.
        assertEquals("bytes=0-0", server.takeRequest().getHeader("Range"));
        assertEquals("invoice.pdf", shadowOf(req).getTitle().toString());
        assertEquals("application/pdf", shadowOf(req).getMimeType().toString());

        String gone = server.url("/files/guess.txt").toString();
        // With the server shut down the probe fails. The name then falls back to the last path
        // segment.
        server.shutdown();
        listener.onDownloadStart(gone, "UA", "", "text/plain", 0);
        assertEquals("guess.txt", shadowOf(lastRequest(2)).getTitle().toString());
    }

    @Test public void shareOpensAChooserForAProviderUriAndPrunesOldFiles() throws Exception {
        File dir = new File(host.getCacheDir(), "withchat_share");
        dir.mkdirs();
        File old = new File(dir, "old.bin"), recent = new File(dir, "recent.bin");
        Files.write(old.toPath(), new byte[1]);
        Files.write(recent.toPath(), new byte[1]);
        // A file 11 minutes old must be pruned and one 5 minutes old kept, so the plugin's age cut
        // lies somewhere between them.
        old.setLastModified(System.currentTimeMillis() - 11 * 60_000);
        recent.setLastModified(System.currentTimeMillis() - 5 * 60_000);

        CordovaPlugin plugin = host.plugin("WithchatDownload");
        RecordingCallback cb = new RecordingCallback(host.appView);
        String b64 = Base64.encodeToString("hi".getBytes(), Base64.NO_WRAP);
        // The arguments are the file name, the MIME type and the base64 content.
        assertTrue(plugin.execute("share", new JSONArray().put("r.txt").put("text/plain").put(b64), cb));
        // The callback answers OK right away. The chooser is started on the main looper, so the
        // test idles before looking.
        assertEquals(PluginResult.Status.OK.ordinal(), cb.next().getStatus());
        idle();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ai.withchat.fileOpener2.provider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = host.getContentResolver().openInputStream(stream)) {
            assertArrayEquals("hi".getBytes(), in.readAllBytes());
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // An unknown action returns false, which Cordova reports to the page as an invalid action.
        assertFalse(plugin.execute("open", new JSONArray(), cb));
    }
}
