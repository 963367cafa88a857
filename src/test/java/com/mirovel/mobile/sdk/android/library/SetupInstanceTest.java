/*
 * Checks MirovelClient.setupInstance and the certificate pinning around it. One test sets up the
 * singleton with the TestHost config and makes a plain request through the pinned client, another
 * gives a wrong keystore hash and expects a SecurityException, and the third builds an expired
 * certificate signed with the pinned key and expects KeyStoreTrustManager to reject the chain. The
 * hash-mismatch test depends on running before any other test in the class builds the HTTP client.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.server.OAuthStandInServer;

import org.bouncycastle.x509.X509V1CertificateGenerator;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import retrofit.client.Request;
import retrofit.client.Response;
import unnamed.KeyStoreTrustManager;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupInstanceTest {

    @Test
    public void setupInstanceJoinsTheSdkOnThePinnedKeystore() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final MirovelClientConfigModel config = TestHost.config(app, TestHost.serverUrl());
        final MirovelClient client = MirovelClient.setupInstance(app, config);
        // setupInstance returns the same object getInstance later gives, and keeps the very config
        // and context it was passed.
        assertSame(client, MirovelClient.getInstance());
        assertSame(config, client.getConfigModel());
        assertSame(app, client.getContext());
        // A request to the challenge endpoint over the pinned client shows the pinning accepts the
        // test server's certificate.
        final Response response = client.getRetrofitClient().execute(new Request("GET", TestHost.serverUrl()
                + "/oauth/client/challenge", Collections.emptyList(), null));
        assertEquals(200, response.getStatus());
    }

    /** Runs first (the SDK builds its HTTP client once per process), so the wrong hash reaches the pinning. */
    @Test
    public void aKeystoreHashMismatchEndsInSecurityException() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final MirovelClientConfigModel config = TestHost.config(app, TestHost.serverUrl());
        // Replaces the expected keystore hash with "00" before setup.
        config.setKeyStoreHash("00");
        try {
            MirovelClient.setupInstance(app, config);
            fail();
        } catch (final SecurityException expected) {
        }
    }

    @Test
    public void anExpiredCertificateIssuedUnderThePinnedOneIsRefused() throws Exception {
        TestHost.installPlatformTrust();
        final KeyStore standIn = KeyStore.getInstance("PKCS12");
        try (InputStream in = OAuthStandInServer.class.getResourceAsStream("localhost.p12")) {
            standIn.load(in, "changeit".toCharArray());
        }
        // as a TLS handshake hands the chain over: parsed by one certificate factory
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final X509Certificate pinned = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(standIn.getCertificate("localhost").getEncoded()));
        final X509V1CertificateGenerator expired = new X509V1CertificateGenerator();
        expired.setSerialNumber(BigInteger.ONE);
        // The expired certificate names the pinned certificate's subject as its issuer, reuses its
        // public key and is signed with its private key below, so it chains to the pinned
        // certificate and only its dates are wrong.
        expired.setIssuerDN(pinned.getSubjectX500Principal());
        expired.setSubjectDN(new X500Principal("CN=expired"));
        // Valid from the epoch for one second only, so it has long expired.
        expired.setNotBefore(new Date(0));
        expired.setNotAfter(new Date(1000));
        expired.setPublicKey(pinned.getPublicKey());
        expired.setSignatureAlgorithm("SHA256withRSA");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore, which then holds only the pinned certificate
        // as a trust anchor.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("pinned", pinned);
        final X509Certificate leaf = (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(expired.generate((PrivateKey) standIn.getKey("localhost", "changeit".toCharArray()))
                        .getEncoded()));
        try {
            // The chain is leaf first, then the pinned issuer; the trust manager must throw a
            // CertificateException for the expired leaf even though its issuer is pinned.
            new KeyStoreTrustManager(keyStore).checkServerTrusted(new X509Certificate[]{leaf, pinned}, "RSA");
            fail();
        } catch (final CertificateException expected) {
        }
    }
}
