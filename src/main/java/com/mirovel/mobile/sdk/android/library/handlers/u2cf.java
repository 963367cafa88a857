package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Runs a PIN change through the authorization flow's PIN steps and reports to the app's handler.
 */
public final class u2cf implements MirovelAuthorizationHandler {

    private final MirovelChangePinHandler changePinHandler;

    public u2cf(final MirovelChangePinHandler changePinHandler) {
        this.changePinHandler = changePinHandler;
    }

    public void ˊ(final int remainingAttempts) {
        changePinHandler.changePinErrorInvalidPin(remainingAttempts);
    }

    public void ˋ() {
        changePinHandler.changePinErrorTooManyPinFailures();
    }

    @Override
    public void authorizationSuccess() {
        changePinHandler.changePinSuccess();
    }

    @Override
    public void authorizationError() {
        changePinHandler.changePinError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        changePinHandler.changePinError();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        changePinHandler.changePinError();
    }

    @Override
    public void authorizationErrorInvalidState() {
        changePinHandler.changePinError();
    }
}
