/*
 * Stand-in for Google's code scanner, and for the camera behind it: the system property
 * gms.codescanner.code holds the code held up to it; unset, the user cancels the scan. With
 * gms.codescanner.failure set the scan fails with that message.
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanner {
    GmsBarcodeScanner() {}

    public Task<Barcode> startScan() {
        final String failure = System.getProperty("gms.codescanner.failure");
        if (failure != null) return Task.failed(new IllegalStateException(failure));
        final String code = System.getProperty("gms.codescanner.code");
        return code == null ? Task.canceled() : Task.succeeded(new Barcode(code));
    }
}
