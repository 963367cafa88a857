package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The token request for an authorization code: grant type, redirect URI and code.
 */
public final class AuthorizationCodeGrant {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public AuthorizationCodeGrant(final String grantType, final String redirectUri, final String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }
}
