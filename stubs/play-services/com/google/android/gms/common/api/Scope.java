/* Stand-in for Google Play services' Scope: one OAuth scope string, which the stand-ins ignore. */
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {}
}
