/*
 * Tells the app whether a logout succeeded or failed.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelLogoutHandler {

    void logoutSuccess();

    void logoutError();
}
