/*
 * Stand-in for Google's code scanner options. The formats are not kept: the stand-in camera reads
 * whatever code is held up to it.
 */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    private GmsBarcodeScannerOptions() {}

    public static final class Builder {
        public Builder setBarcodeFormats(int format, int... more) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
