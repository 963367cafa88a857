/*
 * Adapts authorization callbacks to the app's change-PIN handler: success becomes
 * changePinSuccess, and all four authorization errors collapse into the single changePinError, so
 * the app cannot tell them apart. The two PIN methods, which are not part of the interface, pass
 * the attempts left and the lockout straight through.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Runs a PIN change through the authorization flow's PIN steps and reports to the app's handler.
 */
public final class ChangePinAuthorizationHandler implements MirovelAuthorizationHandler {

    private final MirovelChangePinHandler changePinHandler;

    public ChangePinAuthorizationHandler(final MirovelChangePinHandler changePinHandler) {
        this.changePinHandler = changePinHandler;
    }

    /**
     * remainingAttempts is forwarded unchanged; this class neither counts nor checks it.
     */
    public void invalidPin(final int remainingAttempts) {
        changePinHandler.changePinErrorInvalidPin(remainingAttempts);
    }

    public void tooManyPinFailures() {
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
