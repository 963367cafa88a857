/*
 * Wraps the platform's PBKDF2WithHmacSHA1 factory. keyLength is in bits, so 128 gives a 16-byte
 * key, tagged with the given algorithm name.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives a key for the given algorithm from a password with PBKDF2.
 */
public final class u2bf {

    private u2bf() {
    }

    public static SecretKeySpec ˊ(final char[] password, final byte[] salt, final int iterations,
                                  final String algorithm, final int keyLength) throws GeneralSecurityException {
        final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyLength);
        try {
            final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, algorithm);
        } finally {
            // Runs even when the factory throws, wiping the spec's copy of the password while the
            // caller's array stays as it is.
            spec.clearPassword();
        }
    }
}
