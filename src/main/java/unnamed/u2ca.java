package unnamed;

import android.util.Base64;

/**
 * Cipher text and the IV it was encrypted with; on the wire the IV travels Base64-encoded in a
 * header beside the cipher text body.
 */
public final class u2ca {

    private final byte[] cipherText;
    private final byte[] iv;

    private u2ca(final byte[] cipherText, final byte[] iv) {
        this.cipherText = cipherText;
        this.iv = iv;
    }

    public static u2ca ˊ(final byte[] cipherText, final byte[] iv) {
        return new u2ca(cipherText, iv);
    }

    public static u2ca ˊ(final byte[] cipherText, final String encodedIv) {
        return new u2ca(cipherText, Base64.decode(encodedIv, Base64.NO_WRAP));
    }

    public String ˊ() {
        return Base64.encodeToString(iv, Base64.NO_WRAP);
    }

    public byte[] ˋ() {
        return cipherText;
    }

    public byte[] ˎ() {
        return iv;
    }
}
