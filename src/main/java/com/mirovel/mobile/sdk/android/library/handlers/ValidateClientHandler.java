/*
 * Outcomes of validating this client with the server; ValidationLoopHandler adds a loop case.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface ValidateClientHandler {

    void validationSuccess();

    void validationError();

    void validationErrorInvalidApplication();

    void validationErrorInvalidClient();

    void validationErrorUnsupportedOS();
}
