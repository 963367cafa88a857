/*
 * Lists the enrollment errors the server may answer with, each tied to the lowercase snake_case
 * string it carries on the wire; getCode returns that string unchanged.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The error codes the server answers an enrollment step with.
 */
public enum EnrollmentErrorCode {

    SERVER_ERROR("server_error"),
    INVALID_REQUEST("invalid_request"),
    INVALID_TOKEN("invalid_token"),
    INVALID_CLIENT("invalid_client"),
    DEVICE_ALREADY_ENROLLED("device_already_enrolled"),
    USER_ALREADY_ENROLLED("user_already_enrolled");

    private final String code;

    EnrollmentErrorCode(final String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
