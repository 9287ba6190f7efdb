// Stand-in for ML Kit's document scanner (a device feature: its camera screen); no registry serves it.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Scanner client: its intent opens the scanner screen, which answers with the pages' image URIs. */
public class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN)
            .putExtra("galleryImportAllowed", options.galleryImportAllowed)
            .putExtra("pageLimit", options.pageLimit)
            .putExtra("resultFormats", options.resultFormats)
            .putExtra("scannerMode", options.scannerMode);
        // This stub's task always succeeds at once. ML Kit's real task can fail, for example when
        // its scanner module is unavailable.
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
