/*
 * Stand-in for Google Play services' AuthorizationClient. The account's consent is a system
 * property: with gms.authorization.failure set the task fails with that message (empty: none);
 * else with gms.authorization.token unset the result needs resolution (consent not yet given), and
 * set it carries that token (empty: no token).
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.tasks.Task;

public final class AuthorizationClient {
    AuthorizationClient() {}

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        final String failure = System.getProperty("gms.authorization.failure");
        if (failure != null) {
            return Task.failed(new IllegalStateException(failure.isEmpty() ? null : failure));
        }
        final String token = System.getProperty("gms.authorization.token");
        if (token == null) return Task.succeeded(new AuthorizationResult(null, true));
        return Task.succeeded(new AuthorizationResult(token.isEmpty() ? null : token, false));
    }
}
