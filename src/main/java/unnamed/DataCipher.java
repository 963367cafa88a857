package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides encryption/decryption operations.
 */
public final class DataCipher
{
    private static final byte[] ENCODED = {
        51, -38, 121, -121, -5, -15, 35, -25, 3, -11, 29, -32, -34, 30, -18, -4, -1, -6, -6, 6
    };

    /**
     * Will perform encryption of the data with secretKey.
     *
     * @param  data
     *         to encrypt
     * @param  secretKey
     *         to encrypt with
     *
     * @return cipher data and internal nonce used as container tuple,
     *         a {@link CipherData} class
     *
     * @throws GeneralSecurityException
     *         thrown if anything fishy happens during the crypto operations involved.
     */
    public static CipherData encrypt(final String data,
                               final SecretKeySpec secretKey) throws GeneralSecurityException
    {
        final byte seventeenth = (byte) (ENCODED[16] + 1);
        // encrypt and decrypt must build the same transformation, or decryption fails.
        final Cipher cipher = Cipher.getInstance(decode(seventeenth,
                seventeenth,
                seventeenth).intern());

        // No IV is supplied, so the cipher generates one. It is returned with the ciphertext and
        // is required to decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        // getBytes uses the platform default charset. decrypt decodes with the same default, so
        // both must run with one charset.
        return CipherData.of(cipher.doFinal(data.getBytes()),
                cipher.getIV());
    }

    /**
     * Will perform decryption of the data with secretKey.
     *
     * @param  data
     *         to decrypt. {@code data} must be a valid {@link CipherData} class
     * @param  secretKey
     *         to decrypt with
     *
     * @return decrypted data
     *
     * @throws GeneralSecurityException
     *         thrown if anything fishy happens during the crypto operations involved.
     */
    public static String decrypt(final CipherData data,
                                 final SecretKeySpec secretKey) throws GeneralSecurityException
    {
        final byte seventeenth = (byte) (ENCODED[16] + 1);
        final Cipher cipher = Cipher.getInstance(decode(seventeenth,
                seventeenth,
                seventeenth).intern());

        // The IV must be the one that encrypt returned for this ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data.getIv()));
        return new String(cipher.doFinal(data.getCipherText()));
    }
    /**
     * The output is 17 - 4 * size bytes long. It starts at 65 - 2 * key, reading from index 4 - 3
     * * s and subtracting each entry plus 1.
     */
    private static String decode(int size, short key, short s) {
        byte[] out = new byte[17 - 4 * size];
        int value = 65 - 2 * key;
        int off = 4 - 3 * s;
        for (int i = 0; ; i++) {
            out[i] = (byte) value;
            if (i == out.length-1) {
                break;
            }
            value = value - ENCODED[off++] - 1;
        }
        return new String(out, 0);
    }
}
