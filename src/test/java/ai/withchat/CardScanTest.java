/*
 * Drives the WithchatCardScan Cordova plugin inside a Robolectric HostActivity, with
 * ShadowGmsAvailability answering the Play services check. Each test calls execute through run,
 * which idles the main looper so posted work finishes. It then reads the plugin's answers in order
 * from a RecordingCallback. The scan tests play the scanner screen's part by feeding
 * onActivityResult with request code 51805 through the activity's CordovaInterfaceImpl, which
 * hands the result to the plugin waiting on that code.
 */
package ai.withchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import java.io.File;
import java.nio.file.Files;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGmsAvailability.class)
public class CardScanTest {
    private HostActivity host;
    private CordovaPlugin plugin;

    @Before public void start() {
        host = Robolectric.buildActivity(HostActivity.class).create().get();
        plugin = host.plugin("WithchatCardScan");
    }

    private RecordingCallback run(String action) throws Exception {
        RecordingCallback cb = new RecordingCallback(host.appView);
        // execute must return true, meaning the plugin took the action. Idling the main looper
        // then runs whatever it posted there, so an answer sent from the UI thread is already
        // queued.
        assertTrue(plugin.execute(action, new JSONArray(), cb));
        shadowOf(Looper.getMainLooper()).idle();
        return cb;
    }

    @Test public void availableAnswersOneOnlyWhenPlayServicesAreThere() throws Exception {
        // result is static on the shadow, so each test sets it before calling. SUCCESS must give
        // the message "1" and SERVICE_MISSING must give "0".
        ShadowGmsAvailability.result = ConnectionResult.SUCCESS;
        assertEquals("1", run("available").next().getMessage());
        ShadowGmsAvailability.result = ConnectionResult.SERVICE_MISSING;
        assertEquals("0", run("available").next().getMessage());
    }

    @Test public void scanCopiesThePageIntoTheCacheDir() throws Exception {
        RecordingCallback cb = run("scan");
        // 51805 is the request code the plugin launches the scanner with. The results below must
        // use the same code to reach it.
        assertEquals(51805, shadowOf(host).getLastIntentSenderRequest().requestCode);
        // the scanner screen answers with the page it wrote
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        // The page sits in the files dir, so the test can check that the plugin copies it rather
        // than handing back the source URI.
        File page = new File(host.getFilesDir(), "page.jpg");
        Files.write(page.toPath(), jpeg);
        host.cordovaInterface.onActivityResult(51805, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(page)));
        PluginResult r = cb.next();
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        String url = r.getStrMessage();
        assertTrue(url, url.matches("file://" + host.getCacheDir().getAbsolutePath() + "/cardscan_\\d+\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(url.substring(7)).toPath()));
    }

    @Test public void scanErrorsAreAnsweredOnceEach() throws Exception {
        RecordingCallback cb = run("scan");
        // A cancelled result with no intent must become an ERROR whose message is cancelled.
        host.cordovaInterface.onActivityResult(51805, Activity.RESULT_CANCELED, null);
        PluginResult r = cb.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        assertEquals("cancelled", r.getStrMessage());
        // a repeated result for the answered call is dropped
        plugin.onActivityResult(51805, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///none.jpg")));
        // The sleep gives any background copy time to answer. An empty queue afterwards shows that
        // the late result was ignored, not still pending.
        Thread.sleep(200);
        assertTrue(cb.results.isEmpty());

        cb = run("scan");
        // A result of OK with an intent that has no data URI gives the error "no page".
        host.cordovaInterface.onActivityResult(51805, Activity.RESULT_OK, new Intent());
        assertEquals("no page", cb.next().getStrMessage());
    }
}
