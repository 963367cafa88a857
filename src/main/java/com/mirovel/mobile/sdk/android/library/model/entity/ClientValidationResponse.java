package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The body of a successful client validation; only its arrival matters to the caller.
 */
public final class ClientValidationResponse {
}
