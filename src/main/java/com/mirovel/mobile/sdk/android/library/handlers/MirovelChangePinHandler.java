/*
 * Outcomes of a PIN change that reach the app, including the attempts left after a wrong PIN.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelChangePinHandler {

    void changePinSuccess();

    void changePinError();

    void changePinErrorInvalidPin(int remainingAttempts);

    void changePinErrorTooManyPinFailures();
}
