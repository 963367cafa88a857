/*
 * Lets a token request wait on a client validation while implementing only four request-side
 * methods. The final overrides send success to requestSuccess, an invalid application to
 * requestErrorInvalidRequest, and an invalid client to requestErrorNotAuthenticated. A general
 * error, an unsupported OS or a detected loop all go to requestError.
 */
package com.mirovel.mobile.sdk.android.library.model;

/**
 * A client validation that a token request waits for: its outcomes map onto the request outcomes.
 */
abstract class TokenRequestValidationHandler implements ValidationLoopHandler {

  public abstract void requestSuccess();

  public abstract void requestErrorNotAuthenticated();

  public abstract void requestErrorInvalidRequest();

  public abstract void requestError();

  @Override
  public final void validationSuccess() {
    requestSuccess();
  }

  @Override
  public final void validationError() {
    requestError();
  }

  @Override
  public final void validationErrorInvalidApplication() {
    requestErrorInvalidRequest();
  }

  @Override
  public final void validationErrorInvalidClient() {
    requestErrorNotAuthenticated();
  }

  @Override
  public final void validationErrorUnsupportedOS() {
    requestError();
  }

  @Override
  public final void validationLoopDetected() {
    requestError();
  }
}
