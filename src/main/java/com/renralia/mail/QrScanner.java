/*
 * Scans a QR code with the Play Services code scanner and reports every outcome to native code as
 * nativeResult(text, error). available checks Play Services, and scan starts the scanner on the UI
 * thread. A success gives the text with a null error, a cancel gives null for both, and a failure
 * gives a null text with a description.
 */
package com.renralia.mail;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

/** Scans a QR code with Google's code scanner. The decoded text, or the
 * error, goes to native code through nativeResult. */
final class QrScanner {

    private QrScanner() {}

    /** False when Google Play Services is missing or unusable. */
    static boolean available(Activity activity) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    static void scan(Activity activity) {
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
        activity.runOnUiThread(() -> {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            try {
                GmsBarcodeScanning.getClient(activity, options).startScan()
                        .addOnSuccessListener(barcode -> nativeResult(text(barcode), null))
                        .addOnCanceledListener(() -> nativeResult(null, null))
                        .addOnFailureListener(error -> nativeResult(null, describe(error)));
            } catch (RuntimeException error) {
                // Synchronous throws, for example from getClient, are reported like task failures
                // instead of escaping on the UI thread.
                nativeResult(null, describe(error));
            }
        });
    }

    private static String text(Barcode barcode) {
        final String raw = barcode.getRawValue();
        // A code without a raw value gives an empty string, so a success can still be told apart
        // from a cancel, whose text is null.
        return raw == null ? "" : raw;
    }

    private static String describe(Exception error) {
        final String message = error.getMessage();
        // When the exception has no message, its fully qualified class name is used as the
        // description.
        return message == null || message.isEmpty() ? error.getClass().getName() : message;
    }

    private static native void nativeResult(String text, String error);
}
