package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The error codes the server answers an enrollment step with.
 */
public enum u2ca {

    ˊ("server_error"),
    ˋ("invalid_request"),
    ˎ("invalid_token"),
    ˏ("invalid_client"),
    ʻ("device_already_enrolled"),
    ᐝ("user_already_enrolled");

    private final String code;

    u2ca(final String code) {
        this.code = code;
    }

    public String ˊ() {
        return code;
    }
}
