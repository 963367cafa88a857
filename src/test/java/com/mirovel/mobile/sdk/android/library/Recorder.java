/*
 * Stores the label of whichever MirovelAuthorizationHandler callback fires in result, so a test
 * can poll until it is non-null and compare the string; result is volatile so a callback on
 * another thread is seen by the polling one.
 */
package com.mirovel.mobile.sdk.android.library;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/** Records which callback an SDK call ended in. */
public class Recorder implements MirovelAuthorizationHandler {

    public volatile String result;

    @Override
    public void authorizationSuccess() {
        result = "success";
    }

    @Override
    public void authorizationError() {
        result = "error";
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        result = "invalid request";
    }

    @Override
    public void authorizationErrorInvalidScope() {
        result = "invalid scope";
    }

    @Override
    public void authorizationErrorInvalidState() {
        result = "invalid state";
    }
}
