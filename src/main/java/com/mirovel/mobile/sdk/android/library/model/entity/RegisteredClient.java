package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The client credentials the server issued on registration; the secret may be stored encrypted.
 */
public final class RegisteredClient {

    private final String identifier;
    private final String secret;
    private final boolean encrypted;

    public RegisteredClient(final String identifier, final String secret, final boolean encrypted) {
        this.identifier = identifier;
        this.secret = secret;
        this.encrypted = encrypted;
    }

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
