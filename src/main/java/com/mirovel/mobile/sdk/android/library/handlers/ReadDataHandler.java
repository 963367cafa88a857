package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * The outcome of reading the refresh token from the secure store.
 */
public interface ReadDataHandler {

    void readSuccess(String refreshToken);

    void readException(Exception exception);
}
