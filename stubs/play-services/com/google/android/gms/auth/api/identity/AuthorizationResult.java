/* Stand-in for Google Play services' AuthorizationResult: a token, or the need for consent. */
package com.google.android.gms.auth.api.identity;

public final class AuthorizationResult {
    private final String accessToken;
    private final boolean resolution;

    AuthorizationResult(String accessToken, boolean resolution) {
        this.accessToken = accessToken;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
