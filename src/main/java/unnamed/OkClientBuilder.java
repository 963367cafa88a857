/*
 * Fluent builder that configures one OkHttpClient and wraps it in a Retrofit OkClient. The
 * timeout, cookie and interceptor setters change the shared client directly and return this.
 * pinCertificate hashes a raw resource and compares the hash with an expected value. On a match,
 * it loads the same stream as a key store whose entries back both the key managers and a
 * KeyStoreTrustManager. build wraps the builder's client instance in an OkClient.
 */
package unnamed;

import android.content.res.Resources;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class OkClientBuilder {
    private OkHttpClient client = new OkHttpClient();
    /**
     * Empty password used both to load the key store and to unlock its keys.
     */
    private static final char[] EMPTY_PASSWORD = new char[0];
    private static final byte[] ENCODED = {86, 10, -55, 99, -7, 8, 10, 9, 21, -2, -68, 68, 3, 14, 3, -10, -2, 4, -5, -1, 20, -14, -68, 81, -6, 6, 1, -4, 6, -6, -70, 76, -5, 21, -88, 84, 2, -4, 4, -12, -68, 88, -21, 19, -82, 85, -18, 13, 4, -10, 14, -12, 0, -53};

    public OkClientBuilder() {
    }

    public final OkClientBuilder connectTimeout(int timeout) {
        // Timeouts are given in milliseconds.
        client.setConnectTimeout((long) timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final OkClientBuilder readTimeout(int timeout) {
        client.setReadTimeout((long) timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final OkClientBuilder cookieHandler(CookieHandler cookieHandler) {
        client.setCookieHandler(cookieHandler);
        return this;
    }

    private OkClientBuilder configureSsl(InputStream file) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        KeyStore keystore = KeyStore.getInstance(unscramble(ENCODED[52], ENCODED[26], ENCODED[26]).intern());
        // The key store is read from the stream that pinCertificate rewound with reset after
        // hashing.
        keystore.load(file, EMPTY_PASSWORD);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The KeyStoreTrustManager constructor throws KeyStoreException if the platform trust
        // managers are not of an expected class, which stops configuration before any SSL context
        // exists.
        TrustManager[] trustManagers = new TrustManager[]{new KeyStoreTrustManager(keystore)};
        keyManagerFactory.init(keystore, EMPTY_PASSWORD);
        // A null random source lets SSLContext fall back to its default SecureRandom.
        SSLContext sslContext = SSLContext.getInstance(unscramble(ENCODED[52], ENCODED[52], ENCODED[36]).intern());
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        // Strict host name checking is set together with the new socket factory, so both apply to
        // connections this client makes.
        client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        client.setSslSocketFactory(sslContext.getSocketFactory());
        return this;
    }

    public final OkClientBuilder pinCertificate(Resources resources, int resourceId, String expectedHash) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream is = resources.openRawResource(resourceId);
        String calculatedHash = CryptoUtils.hash(is);
        // Rewinds after hashing so configureSsl can read the same bytes again.
        is.reset();
        // A null or empty hash is rejected before comparing; equalsIgnoreCase lets the expected
        // value differ from the computed one in letter case only.
        if (calculatedHash == null || calculatedHash.equals("") || !calculatedHash.equalsIgnoreCase(expectedHash)) {
            byte ka = ENCODED[26];
            byte kb = ENCODED[52];
            // A mismatch throws an unchecked SecurityException and leaves the client's SSL
            // settings unchanged.
            throw new SecurityException(unscramble(ka, kb, kb).intern());
        } else {
            configureSsl(is);
            return this;
        }
    }

    public final OkClientBuilder addInterceptor(Interceptor interceptor) {
        client.interceptors().add(interceptor);
        return this;
    }

    public final OkClient build() {
        return new OkClient(client);
    }

    // Decodes an obfuscated string constant from ENCODED
    private static String unscramble(short length, int ka, byte kb) {
        // Writes 3 + 44 * length bytes; the first is 84 - 18 * ka, and each later one adds
        // ENCODED[b] minus one, with b starting at 8 - 2 * kb.
        byte[] sc = new byte[3 + length * 44];
        int b = 7 + -2 * kb;
        int a = 84 - 18 * ka;
        int p = 0;
        while (true) {
            b++;
            sc[p] = (byte) a;
            if (p == sc.length - 1) {
                return new String(sc, 0);
            }
            p++;
            a = a + ENCODED[b] - 1;
        }
    }
}
