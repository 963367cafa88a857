package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * An encrypted preference value: cipher text, IV, salt and the key derivation's iteration count,
 * kept as JSON in the preferences.
 */
public final class EncryptedValue {

    private final byte[] cipherText;
    private final byte[] iv;
    private final byte[] salt;
    private final int iterations;

    public EncryptedValue(final byte[] cipherText, final byte[] iv, final byte[] salt, final int iterations) {
        this.cipherText = cipherText;
        this.iv = iv;
        this.salt = salt;
        this.iterations = iterations;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getSalt() {
        return salt;
    }

    public int getIterations() {
        return iterations;
    }
}
