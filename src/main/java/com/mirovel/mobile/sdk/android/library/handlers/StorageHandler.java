package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * The outcome of storing the refresh token in the secure store.
 */
public interface StorageHandler {

    void storageSuccess();

    void storageError();
}
