/* Stand-in for Google Play services' Scope: one OAuth scope string. */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
