package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The server's answer to a client registration: the issued identifier and secret, and whether
 * the secret comes encrypted.
 */
public final class DcrResponse {

    private String identifier;
    private String secret;
    private boolean encrypted;

    public String getIdentifier() {
        return identifier;
    }

    public String getSecret() {
        return secret;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
