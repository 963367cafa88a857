/*
 * Told when a disconnect has finished; there is no error callback.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelDisconnectHandler {

    void disconnectSuccess();
}
