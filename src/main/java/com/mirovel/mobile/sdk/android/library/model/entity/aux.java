package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * An encrypted preference value: cipher text, IV, salt and the key derivation's iteration count,
 * kept as JSON in the preferences.
 */
public final class aux {

    private final byte[] cipherText;
    private final byte[] iv;
    private final byte[] salt;
    private final int iterations;

    public aux(final byte[] cipherText, final byte[] iv, final byte[] salt, final int iterations) {
        this.cipherText = cipherText;
        this.iv = iv;
        this.salt = salt;
        this.iterations = iterations;
    }

    public byte[] ˊ() {
        return cipherText;
    }

    public byte[] ˋ() {
        return iv;
    }

    public byte[] ˎ() {
        return salt;
    }

    public int ˏ() {
        return iterations;
    }
}
