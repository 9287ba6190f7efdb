// Stand-in for ML Kit's document scanner (a device feature: its camera screen); no registry serves it.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** The scanner screen's answer: one page per image URI in the result intent (clip data, else its data URI). */
public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) { this.pages = pages; }

    /**
     * This stub builds pages only from the intent's clip data or data URI, and has no getPdf,
     * unlike ML Kit's result, which also offers the scanned PDF.
     */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        List<Page> pages = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) pages.add(new Page(uri));
            }
        } else if (data.getData() != null) {
            pages.add(new Page(data.getData()));
        }
        return pages.isEmpty() ? null : new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() { return pages; }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) { this.imageUri = imageUri; }

        public Uri getImageUri() { return imageUri; }
    }
}
