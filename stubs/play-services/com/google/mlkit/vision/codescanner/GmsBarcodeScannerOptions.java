/* Stand-in for Google's code scanner options: the barcode formats to look for. */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    final int formats;

    private GmsBarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... more) {
            formats = format;
            for (int other : more) formats |= other;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats);
        }
    }
}
