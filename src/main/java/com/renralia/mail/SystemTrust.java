/*
 * Decodes a DER-encoded certificate chain, validates it against the platform's default trust store
 * for a host, and returns null when it is trusted or a verdict string otherwise. Each verdict has
 * a prefix ("unavailable", "encoding", "expired", "not-yet-valid", "revoked" or "untrusted")
 * followed by the joined exception messages. check gets the cached trust manager and an X.509
 * factory, decodes each certificate in order, and passes the array to verify. verify uses the
 * OCSP-aware check on newer SDK levels. refusal classifies certificate failures by walking the
 * cause chain, and describe renders them. The only shared state is the lazily built trust manager,
 * guarded by synchronization.
 */
package com.renralia.mail;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Asks Android's default trust manager whether a server certificate chain is trusted for a host,
 * and reports the outcome as a short verdict string.
 */
final class SystemTrust {

    /**
     * Passed as the authentication type on every check; the chain's own key type is never
     * consulted.
     */
    private static final String AUTH_TYPE = "RSA";
    /**
     * Caps how many links of a cause chain refusal and describe follow, so a cyclic or very deep
     * chain stops after 16 steps.
     */
    private static final int CAUSES = 16;

    /** Android's own trust for TLS-server work, built once off the system's defaults. */
    private static X509TrustManagerExtensions defaultTrust;

    private SystemTrust() {}

    /**
     * Whether Android should consider the chain trustworthy: {@code null} if so, otherwise what is
     * wrong with it.
     *
     * <p>{@code ocspDer} is an OCSP response for the chain's leaf, or {@code null}.
     */
    static String check(byte[][] chainDer, String host, byte[] ocspDer) {
        // Setup failures are reported as "unavailable" before any certificate is read, keeping
        // them apart from problems with the chain itself.
        X509TrustManagerExtensions trust;
        CertificateFactory factory;
        try {
            trust = defaultTrust();
            factory = CertificateFactory.getInstance("X.509");
        } catch (GeneralSecurityException | RuntimeException e) {
            return "unavailable: " + describe(e);
        }
        // chainDer must not be null: its length is read outside any try, so null would throw out
        // of check. The array keeps chainDer's order.
        X509Certificate[] chain = new X509Certificate[chainDer.length];
        for (int i = 0; i < chainDer.length; i++) {
            try {
                Certificate certificate =
                        factory.generateCertificate(new ByteArrayInputStream(chainDer[i]));
                if (certificate instanceof X509Certificate) {
                    chain[i] = (X509Certificate) certificate;
                } else {
                    // The index is the zero-based position in chainDer, and the first undecodable
                    // entry ends the whole check.
                    return "encoding: certificate " + i + " isn't an X.509 certificate";
                }
            } catch (CertificateException | RuntimeException e) {
                return "encoding: " + describe(e);
            }
        }
        try {
            verify(trust, chain, host, ocspDer);
            return null;
        } catch (CertificateException e) {
            return refusal(e);
        } catch (RuntimeException e) { // unexpected failure inside the verification
            return "unavailable: " + describe(e);
        }
    }

    /** Returns Android's default X.509 trust, built on first use and cached. */
    private static synchronized X509TrustManagerExtensions defaultTrust()
            throws GeneralSecurityException {
        // Because the method is synchronized, concurrent first calls build the manager only once.
        // If no X.509 manager is found, nothing is cached and the next call tries again.
        if (defaultTrust != null) return defaultTrust;
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null); // the system's default trust store
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                defaultTrust = new X509TrustManagerExtensions((X509TrustManager) manager);
                return defaultTrust;
            }
        }
        throw new GeneralSecurityException("Android offers no X.509 TrustManager");
    }

    /**
     * Checks the chain for the host, passing the OCSP response along where the platform supports
     * it, otherwise checking without it.
     */
    private static void verify(
            X509TrustManagerExtensions trust, X509Certificate[] chain, String host, byte[] ocspDer)
            throws CertificateException {
        // The OCSP-aware overload is used only from SDK level 36 and only with a response. An
        // IllegalArgumentException from it triggers the plain check, while a CertificateException
        // still propagates to check.
        if (ocspDer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            try {
                trust.checkServerTrusted(chain, ocspDer, null, AUTH_TYPE, host);
                return;
            } catch (IllegalArgumentException ignored) {
                // Fall back to the check without the OCSP response.
            }
        }
        trust.checkServerTrusted(chain, AUTH_TYPE, host);
    }

    /** Maps what Android threw to a verdict: expired, not yet valid, revoked, or untrusted. */
    private static String refusal(CertificateException e) {
        // The walk starts at e itself, and the outermost matching link decides. For example, a
        // CertificateException wrapping a CertPathValidatorException whose reason is EXPIRED
        // yields "expired: " plus describe(e) of the outer exception.
        Throwable cause = e;
        for (int i = 0; cause != null && i < CAUSES; i++) {
            CertPathValidatorException.Reason reason =
                    cause instanceof CertPathValidatorException
                            ? ((CertPathValidatorException) cause).getReason()
                            : null;
            if (cause instanceof CertificateExpiredException
                    || reason == CertPathValidatorException.BasicReason.EXPIRED) {
                return "expired: " + describe(e);
            }
            if (cause instanceof CertificateNotYetValidException
                    || reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
                return "not-yet-valid: " + describe(e);
            }
            if (cause instanceof CertificateRevokedException
                    || reason == CertPathValidatorException.BasicReason.REVOKED) {
                return "revoked: " + describe(e);
            }
            cause = cause.getCause();
        }
        // Reached when no link within CAUSES steps signals expiry, early validity or revocation.
        return "untrusted: " + describe(e);
    }

    /**
     * Joins the messages of the exception and its causes, skipping a message that only repeats
     * its cause's {@code toString()}; falls back to the exception's class name.
     */
    private static String describe(Throwable e) {
        StringBuilder message = new StringBuilder();
        Throwable cause = e;
        for (int i = 0; cause != null && i < CAUSES; i++) {
            String text = cause.getMessage();
            Throwable nested = cause.getCause();
            // Skips a wrapper built only from its cause. For example, if the outer message equals
            // "java.security.cert.CertPathValidatorException: Trust anchor not found", only the
            // inner "Trust anchor not found" is kept.
            if (text != null && !text.isEmpty()
                    && (nested == null || !text.equals(nested.toString()))) {
                if (message.length() > 0) message.append(": ");
                message.append(text);
            }
            cause = nested;
        }
        // If no link has a usable message, this returns the outer exception's class name, such as
        // "java.lang.NullPointerException".
        return message.length() > 0 ? message.toString() : e.getClass().getName();
    }
}
