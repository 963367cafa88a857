package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The user named by the id token's claims.
 */
public final class OpenIdUser {

    private String sub;
    private String name;
    private String email;

    public String getSub() {
        return sub;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
