package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An enrollment step answer: the enrollment identifier and, from the public key step, the
 * server's public key.
 */
public final class u2ce {

    private String identifier;
    @SerializedName("public_key")
    private String publicKey;

    public String ʻ() {
        return identifier;
    }

    public String ᐝ() {
        return publicKey;
    }
}
