package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * The verdict on an id token's signature.
 */
public interface SignatureVerificationHandler {

    void onSuccess();

    void onFailure();
}
