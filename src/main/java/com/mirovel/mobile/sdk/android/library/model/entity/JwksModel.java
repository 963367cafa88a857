package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The stored model of the registered client the id tokens are checked for: its identifier and the
 * key set fetched for it.
 */
public final class JwksModel {

    private final String identifier;
    private final String jwks;

    public JwksModel(final String identifier, final String jwks) {
        this.identifier = identifier;
        this.jwks = jwks;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getJwks() {
        return jwks;
    }
}
