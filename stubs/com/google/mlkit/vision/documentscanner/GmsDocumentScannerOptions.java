// Stand-in for ML Kit's document scanner (a device feature: its camera screen); no registry serves it.
package com.google.mlkit.vision.documentscanner;

/** Scanner options; the stand-in hands them to the scan intent as extras. */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;

    final boolean galleryImportAllowed;
    final int pageLimit;
    final int[] resultFormats;
    final int scannerMode;

    private GmsDocumentScannerOptions(Builder b) {
        galleryImportAllowed = b.galleryImportAllowed;
        pageLimit = b.pageLimit;
        resultFormats = b.resultFormats;
        scannerMode = b.scannerMode;
    }

    public static class Builder {
        private boolean galleryImportAllowed;
        private int pageLimit;
        private int[] resultFormats = { RESULT_FORMAT_JPEG };
        /**
         * Left unset, the mode here is 0. ML Kit's builder defaults to SCANNER_MODE_FULL.
         */
        private int scannerMode;

        public Builder setGalleryImportAllowed(boolean allowed) { galleryImportAllowed = allowed; return this; }

        public Builder setPageLimit(int limit) { pageLimit = limit; return this; }

        public Builder setResultFormats(int format, int... more) {
            resultFormats = new int[more.length + 1];
            resultFormats[0] = format;
            System.arraycopy(more, 0, resultFormats, 1, more.length);
            return this;
        }

        public Builder setScannerMode(int mode) { scannerMode = mode; return this; }

        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
    }
}
