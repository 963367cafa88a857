package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The error body the OAuth server answers with: an error code and its description.
 */
public final class ErrorResponse {

    private String error;

    public String getError() {
        return error;
    }
}
