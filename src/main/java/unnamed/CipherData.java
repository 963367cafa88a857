package unnamed;

import android.util.Base64;

/**
 * Cipher text and the IV it was encrypted with; on the wire the IV travels Base64-encoded in a
 * header beside the cipher text body.
 */
public final class CipherData {

    private final byte[] cipherText;
    private final byte[] iv;

    private CipherData(final byte[] cipherText, final byte[] iv) {
        this.cipherText = cipherText;
        this.iv = iv;
    }

    public static CipherData of(final byte[] cipherText, final byte[] iv) {
        return new CipherData(cipherText, iv);
    }

    public static CipherData of(final byte[] cipherText, final String encodedIv) {
        return new CipherData(cipherText, Base64.decode(encodedIv, Base64.NO_WRAP));
    }

    public String getEncodedIv() {
        return Base64.encodeToString(iv, Base64.NO_WRAP);
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }
}
