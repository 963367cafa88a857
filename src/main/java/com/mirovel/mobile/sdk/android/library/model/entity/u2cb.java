package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The token request for an authorization code: grant type, redirect URI and code.
 */
public final class u2cb {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public u2cb(final String grantType, final String redirectUri, final String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public String ˊ() {
        return grantType;
    }

    public String ˋ() {
        return redirectUri;
    }

    public String ˎ() {
        return code;
    }
}
