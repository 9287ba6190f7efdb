/*
 * Gives the web layer two actions: "available" answers 1 when Google Play services reports success
 * and 0 otherwise, and "scan" opens the ML Kit document scanner through an IntentSender. A scan's
 * callback waits in the single pending field until onActivityResult receives the matching request
 * code, so only one scan is tracked at a time. Starting another scan replaces the earlier
 * callback. The first scanned page is then copied on Cordova's thread pool, and its absolute path
 * is returned.
 */
package ai.withchat.cardscan;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Cordova plugin that bridges ML Kit's GmsDocumentScanning to JS.
 *
 * Launches the GMS document scanner for a single page, copies the
 * scanned image into the cache dir and returns a `file://` URI to JS.
 */
public class WithchatCardScan extends CordovaPlugin {
    /**
     * Request code that tags the scanner launch, so results from other activities are ignored.
     */
    private static final int REQ_SCAN = 51805;

    /**
     * Set just before the launch and cleared on launch failure or when the result arrives, so each
     * scan is answered only once.
     */
    private CallbackContext pending;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        if ("available".equals(action)) {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cordova.getActivity());
            cb.success(status == ConnectionResult.SUCCESS ? 1 : 0);
            return true;
        }
        if ("scan".equals(action)) {
            startScan(cb);
            return true;
        }
        // Returning false for any other action tells Cordova the action is unknown.
        return false;
    }

    private void startScan(CallbackContext cb) {
        GmsDocumentScannerOptions opts = new GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)        // user can fall back to gallery
            .setPageLimit(1)                      // single-card flow
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_BASE_WITH_FILTER)
            .build();

        GmsDocumentScanning.getClient(opts)
            .getStartScanIntent(cordova.getActivity())
            .addOnSuccessListener((IntentSender intentSender) -> {
                this.pending = cb;
                // Routes the next activity result to this plugin; without this call,
                // onActivityResult would never see the scanner's result.
                cordova.setActivityResultCallback(this);
                try {
                    cordova.getActivity().startIntentSenderForResult(
                        intentSender, REQ_SCAN, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    this.pending = null;
                    cb.error("launch failed: " + e.getMessage());
                }
            })
            .addOnFailureListener(e -> cb.error("scanner unavailable: " + e.getMessage()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_SCAN) return;
        CallbackContext cb = this.pending;
        // A null value means no scan is waiting, so a stray result is dropped.
        if (cb == null) return;
        this.pending = null;

        // Every result other than RESULT_OK, including the user backing out, is reported as
        // "cancelled".
        if (resultCode != android.app.Activity.RESULT_OK) {
            cb.error("cancelled");
            return;
        }

        GmsDocumentScanningResult result = GmsDocumentScanningResult.fromActivityResultIntent(data);
        if (result == null || result.getPages() == null || result.getPages().isEmpty()) {
            cb.error("no page");
            return;
        }

        // The page limit is 1, so only the first page is read.
        Uri src = result.getPages().get(0).getImageUri();

        // Copy into the cache dir so a `file://` URI can be returned.
        cordova.getThreadPool().execute(() -> {
            try {
                // The millisecond timestamp gives each copy a fresh name, such as
                // cardscan_<millis>.jpg.
                File out = new File(cordova.getActivity().getCacheDir(),
                    "cardscan_" + System.currentTimeMillis() + ".jpg");
                try (InputStream in = cordova.getActivity().getContentResolver().openInputStream(src);
                     OutputStream os = new FileOutputStream(out)) {
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // The callback is answered from the pool thread, not the UI thread.
                cb.success("file://" + out.getAbsolutePath());
            } catch (Exception e) {
                cb.error("copy failed: " + e.getMessage());
            }
        });
    }
}
