package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An enrollment step answer: the enrollment identifier and, from the public key step, the
 * server's public key.
 */
public final class EnrollmentResponse {

    private String identifier;
    @SerializedName("public_key")
    private String publicKey;

    public String getIdentifier() {
        return identifier;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
