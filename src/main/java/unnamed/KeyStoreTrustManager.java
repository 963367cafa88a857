/*
 * An X509TrustManager that first defers to the platform trust managers built from a given key
 * store, then falls back to its own chain check. The constructor builds those managers with
 * TrustManagerFactory and throws KeyStoreException unless one of them has one of two expected
 * class names. checkServerTrusted runs every platform manager; if one rejects, it rebuilds the
 * presented chain in leaf-first order with the root last and retries, or, when the order already
 * matches, walks the chain checking signatures and validity until it meets a certificate held in
 * the key store. Any failure in the fallback rethrows the first CertificateException.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class KeyStoreTrustManager implements X509TrustManager {

    private final KeyStore keyStore;
    private static final byte[] ENCODED = {9, -44, 42, -61, 12, -2, -63, 51, 13, -10, 14, -3, -6, -5, -54, 65, 3, -11, -57, 53, 12, -1, 5, -16, 15, 7, -9, 4, -70, 38, 30, 3, -2, 1, -39, 20, 13, -13, 6, -2, 13, -41, 36, 3, -4, -35, -5, 9, 3, -11, -57, 51, 15, -15, 2, 5, -3, -55, 58, -7, 17, -5, 2, -1, 11, -75, 74, -10, -9, 15, -70, 66, 2, -3, 7, -13, -5, 1, 13, -68, 60, 9, 0, -14, -55, 38, 30, 3, -2, 1, -39, 20, 13, -13, 6, -2, 13, -41, 36, 3, -4};
    private static int ENCODED_KEY = 7;
    private final TrustManager[] trustManagers;

    public KeyStoreTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        // The factory algorithm name is decoded from ENCODED; init with the key store makes the
        // returned managers use its entries as trust anchors.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(unscramble((byte) -ENCODED[41], ENCODED[82], (byte) (ENCODED[82] | 25)).intern());
        trustManagerFactory.init(keyStore);
        trustManagers = trustManagerFactory.getTrustManagers();
        boolean supportedTrustManagers = false;
        // Once supportedTrustManagers is true, the class-name check is skipped for the remaining
        // managers.
        for (TrustManager tm : trustManagers) {
            if (!supportedTrustManagers) {
                String className = ((X509TrustManager) tm).getClass().getCanonicalName();
                supportedTrustManagers = className.equals(unscramble(ENCODED[82], ENCODED[64], ENCODED[38]).intern()) || className.equals(unscramble((byte) -ENCODED[1], (byte) (ENCODED_KEY | 16), ENCODED[82]).intern());
            }
        }
        if (!supportedTrustManagers) {
            throw new KeyStoreException();
        }
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            for (TrustManager tm : trustManagers) {
                ((X509TrustManager) tm).checkServerTrusted(chain, authType);
            }
            return;
        } catch (CertificateException trustManagerException) {
            try {
                X509Certificate[] sortedChain = new X509Certificate[chain.length];
                List<X509Certificate> certList = Arrays.asList(chain);
                // index starts at the last slot, where the root is placed.
                int index = chain.length - 1;
                // The root is the first certificate whose issuer is missing from the chain or is itself
                X509Certificate root = null;
                for (X509Certificate cert : certList) {
                    X509Certificate issuer = null;
                    for (X509Certificate candidate : certList) {
                        if (candidate.getSubjectDN().equals(cert.getIssuerDN())) {
                            issuer = candidate;
                            break;
                        }
                    }
                    // A self-signed certificate counts as a root because its issuer lookup finds
                    // itself. If none qualifies, root stays null, the walk below throws, and the
                    // outer catch turns that into the original exception.
                    if (issuer == null || issuer.equals(cert)) {
                        root = cert;
                        break;
                    }
                }
                sortedChain[index] = root;
                X509Certificate current = root;
                // Walk down from the root, filling the chain from the end towards the leaf
                while (true) {
                    X509Certificate child = null;
                    for (X509Certificate candidate : certList) {
                        Principal subjectDN = current.getSubjectDN();
                        // Skipping the current certificate keeps a self-signed root from being
                        // taken as its own child.
                        if (candidate.getIssuerDN().equals(subjectDN) && !candidate.equals(current)) {
                            child = candidate;
                            break;
                        }
                    }
                    current = child;
                    // The walk stops when no further child exists or slot 0 has been filled.
                    if (child == null || index <= 0) {
                        // A chain in a different order goes back through checkServerTrusted, so
                        // the platform managers see the reordered chain before the manual walk
                        // runs.
                        if (!Arrays.equals(chain, sortedChain)) {
                            checkServerTrusted(sortedChain, authType);
                            return;
                        }
                        // Chain is already ordered: accept it if each certificate is signed by the
                        // next and valid, up to one that is in the key store
                        for (int i = 0; i < chain.length; i++) {
                            if (i > 0) {
                                sortedChain[i - 1].verify(sortedChain[i].getPublicKey());
                            }
                            if (keyStore.getCertificateAlias(sortedChain[i]) != null) {
                                return;
                            }
                            sortedChain[i].checkValidity();
                        }
                        // Reaching the end with no key store entry rejects the chain with the
                        // platform managers' exception.
                        throw trustManagerException;
                    }
                    index--;
                    sortedChain[index] = child;
                }
            }
            catch (Exception keyStoreException) {
                // Failures from signature checks, validity, the key store or the recursive call
                // are all replaced by the first platform rejection.
                throw trustManagerException;
            }
        }
    }

    // Decodes an obfuscated string constant from ENCODED
    private static String unscramble(int ka, int kb, int keyByte) {
        // Writes 54 - 2 * keyByte bytes; the first is 88 + kb, and each later one adds ENCODED[b],
        // with b starting at 4 + ka, as the first flag alternates between emitting a byte and
        // stepping a.
        byte[] sc = new byte[-2 * keyByte + 54];
        int p = 0;
        int b = 4 + ka;
        int a = 88 + kb;
        boolean first = true;
        while (true) {
            if (!first) {
                a += ENCODED[b];
                b++;
                first = true;
            } else {
                sc[p++] = (byte) a;
                if (p == sc.length) {
                    return new String(sc, 0);
                }
                first = false;
            }
        }
    }
}
