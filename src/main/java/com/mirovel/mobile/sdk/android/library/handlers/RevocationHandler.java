package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * The outcome of a revocation request.
 */
public interface RevocationHandler {

    void requestSuccess();

    void requestError();
}
