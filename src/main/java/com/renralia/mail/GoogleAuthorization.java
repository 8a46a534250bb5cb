/*
 * Requests an OAuth access token for a set of scope strings through the Play Services
 * authorization client and passes the outcome to native code. authorize builds the request on the
 * main thread, and then deliver or fail calls nativeResult with the caller's `answer` handle so
 * native code can pair the reply with its request. Every reply has one shape: either a token with
 * a lifetime in seconds and an empty error, or an empty token, zero lifetime and a non-empty error
 * text.
 */
package com.renralia.mail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

final class GoogleAuthorization {

    private GoogleAuthorization() {}

    /** Asks Google for an access token for `scopes`. The request is posted to
     * the main thread; the answer comes back as a native call carrying
     * `answer`. */
    static void authorize(Context context, String[] scopes, long answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final List<Scope> wanted = new ArrayList<>(scopes.length);
            for (String scope : scopes) wanted.add(new Scope(scope));
            final AuthorizationRequest request = AuthorizationRequest
                    .builder()
                    .setRequestedScopes(wanted)
                    .build();
            try {
                Identity.getAuthorizationClient(context)
                        .authorize(request)
                        .addOnSuccessListener(result -> deliver(answer, result))
                        .addOnFailureListener(error -> fail(answer, error));
            } catch (RuntimeException error) {
                // An exception thrown synchronously by getAuthorizationClient or authorize is
                // reported the same way as a task failure, so it does not escape the posted
                // Runnable on the main thread.
                fail(answer, error);
            }
        });
    }

    private static void deliver(long answer, AuthorizationResult result) {
        // A result that needs a resolution carries no usable token, and nothing here launches its
        // pending intent, so native code only receives the needs_reauth error text.
        if (result.hasResolution()) {
            nativeResult(answer, "", 0, "needs_reauth:consent or account selection is required");
            return;
        }
        String token = result.getAccessToken();
        // Both null and empty count as no token, and both end in the "no access token returned"
        // error.
        if (token != null && !token.isEmpty()) {
            // No expiry is reported with the token: an hour is assumed.
            nativeResult(answer, token, 3600, "");
        } else {
            nativeResult(answer, "", 0, "no access token returned");
        }
    }

    /**
     * The error text is never empty: when the exception has no message, its simple class name,
     * such as IllegalStateException, is sent instead.
     */
    private static void fail(long answer, Exception error) {
        final String message = error.getMessage();
        nativeResult(answer, "",
                0,
                message == null || message.isEmpty() ? error.getClass().getSimpleName() : message);
    }

    private static native void nativeResult(long answer, String token,
            long expiresInSecs, String error);
}
