package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Builds the stored id token model from a registration answer and from a fetched key set.
 */
public final class con {

    public static u2bf ˊ(final DcrResponse registration) {
        return new u2bf(registration.getIdentifier(), null);
    }

    public static u2bf ˊ(final u2bf model, final JWKSet jwkSet) {
        return new u2bf(model.ˊ(), jwkSet.toString());
    }
}
