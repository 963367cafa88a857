/*
 * Holds one token endpoint answer as immutable values; Gson fills the fields from the snake_case
 * JSON names given in each SerializedName, while the constructor lets code build a response
 * directly.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A token endpoint answer: token type, access token, refresh token, lifetime and id token.
 */
public final class TokenResponse {

    @SerializedName("token_type")
    private final String tokenType;
    @SerializedName("access_token")
    private final String accessToken;
    @SerializedName("refresh_token")
    private final String refreshToken;
    /**
     * Boxed Long, so an answer without expires_in leaves this null rather than zero; check for
     * null before unboxing the getter's result.
     */
    @SerializedName("expires_in")
    private final Long expiresIn;
    @SerializedName("id_token")
    private final String idToken;

    public TokenResponse(final String tokenType, final String accessToken, final String refreshToken, final Long expiresIn,
               final String idToken) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.idToken = idToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public String getIdToken() {
        return idToken;
    }
}
