package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Opens the authorize URL an authorization flow has built.
 */
public interface AuthorizationInitHandler {

    void initAuthorization(String url);
}
