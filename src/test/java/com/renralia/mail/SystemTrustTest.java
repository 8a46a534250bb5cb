/*
 * Robolectric tests of SystemTrust.check, which takes a chain of DER certificates, a host name and
 * a further byte array. It returns null when the chain is trusted, otherwise a message starting
 * with a category such as "untrusted: ", "encoding: " or "unavailable: ". A currently valid root
 * from the JDK's cacerts must pass. The self-signed leaf is untrusted, bytes that are not a
 * certificate fail encoding, and an empty chain is unavailable.
 */
package com.renralia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

/** Server certificate trust, on Robolectric's trust (Conscrypt over the JDK's cacerts). */
@RunWith(RobolectricTestRunner.class)
public class SystemTrustTest {
    /** A self-signed EC leaf for CN=leaf.test, valid for a hundred years. */
    private static final byte[] LEAF = Base64.getDecoder().decode(
            "MIIBezCCASKgAwIBAgIUOJ3bm8NtlFFcEYhN8vvJVqi/OcQwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJbGVhZi50ZXN0MCAXDTI2MTIxNjE2NDUzMloYDzIxMjYxMTIyMTY0NTMyWjAUMRIwEAYDVQQDDAlsZWFmLnRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQYOZHM5figifeoi7Yq7aDk02UGz9qaPuEppKdWQNZkQlHdYIuSkNyUOjw3uwauc5TkaHtSeiGTnBd3+PYdfnUNo1AwTjAdBgNVHQ4EFgQUdobP7bWeqefHkjUBDjHv0CgwAgowHwYDVR0jBBgwFoAUdobP7bWeqefHkjUBDjHv0CgwAgowDAYDVR0TAQH/BAIwADAKBggqhkjOPQQDAgNHADBEAiB/Ki8v3AoZOx/Esz6ycrPgv4ONThQctEPVSi1oCyB1rAIgN4rCEV7aPeRRjTp9nN6gcSDGcPja52OLW2TwBWG3gMA=");

    /**
     * Returns the first root in the JDK's cacerts that is valid now, skipping expired ones. A null
     * password loads the store without its integrity check.
     */
    private static byte[] trustedRoot() throws Exception {
        final KeyStore roots = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(Paths.get(System.getProperty("java.home"),
                "lib", "security", "cacerts").toFile())) {
            roots.load(in, null);
        }
        for (String alias : Collections.list(roots.aliases())) {
            final X509Certificate root = (X509Certificate) roots.getCertificate(alias);
            try {
                root.checkValidity();
                return root.getEncoded();
            } catch (Exception expired) {
                // take the next one
            }
        }
        throw new AssertionError("no valid root in cacerts");
    }

    @Test
    public void trustedRootPassesAndOthersGetTheirVerdict() throws Exception {
        // A chain of just a trusted root is accepted, giving null.
        assertNull(SystemTrust.check(new byte[][]{trustedRoot()}, "mail.example.com", null));
        // The leaf chains to no known root, so the prefix is followed by the trust manager's own
        // message.
        assertEquals("untrusted: Trust anchor for certification path not found.",
                SystemTrust.check(new byte[][]{LEAF}, "leaf.test", new byte[]{1}));
        final String garbage = SystemTrust.check(new byte[][]{{1, 2, 3}}, "leaf.test", null);
        // Only the prefix is checked, because the parser's wording after it can vary.
        assertTrue(garbage, garbage.startsWith("encoding: "));
        // An empty chain gets the platform's message for a null or empty chain, under the
        // unavailable prefix.
        assertEquals("unavailable: null or zero-length parameter",
                SystemTrust.check(new byte[0][], "leaf.test", null));
    }
}
