package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * The outcome of a revocation request.
 */
public interface u1fbe {

    void requestSuccess();

    void requestError();
}
