package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Builds the stored id token model from a registration answer and from a fetched key set.
 */
public final class JwksModelFactory {

    public static JwksModel fromRegistration(final DcrResponse registration) {
        return new JwksModel(registration.getIdentifier(), null);
    }

    public static JwksModel withJwkSet(final JwksModel model, final JWKSet jwkSet) {
        return new JwksModel(model.getIdentifier(), jwkSet.toString());
    }
}
