package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestCallback;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;

/**
 * The token refreshed with the refresh token the current PIN unlocked. On success the new refresh
 * token is stored under the same PIN, or, during a PIN change, a new PIN is asked for. A wrong PIN
 * is asked for again; a PIN change handler hears it with the attempts left.
 */
final class AuthorizationFlowController$11 implements RequestCallback {

  final AuthorizationFlowController controller;
  final MirovelAuthorizationHandler handler;
  final boolean changingPin;
  final char[] pin;
  final MirovelAuthorizationHandler resultHandler;

  AuthorizationFlowController$11(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler,
      final boolean changingPin, final char[] pin, final MirovelAuthorizationHandler resultHandler) {
    this.controller = controller;
    this.handler = handler;
    this.changingPin = changingPin;
    this.pin = pin;
    this.resultHandler = resultHandler;
  }

  @Override
  public void requestSuccess() {
    if (changingPin) {
      AuthorizationFlowController.requestNewPin(controller, pin);
    } else {
      AuthorizationFlowController.submitPinWithHandler(controller, pin, resultHandler);
    }
  }

  @Override
  public void requestErrorInvalidGrant(final int counterValue) {
    if (resultHandler instanceof ChangePinAuthorizationHandler) {
      ((ChangePinAuthorizationHandler) resultHandler).invalidPin(counterValue);
    } else {
      AuthorizationFlowController.requestCurrentPin(controller, handler);
    }
  }

  @Override
  public void requestErrorTooManyPinFailures() {
    if (resultHandler instanceof ChangePinAuthorizationHandler) {
      ((ChangePinAuthorizationHandler) resultHandler).tooManyPinFailures();
    } else {
      AuthorizationFlowController.resetAndReauthorize(controller);
    }
  }

  @Override
  public void requestErrorInvalidRequest() {
    resultHandler.authorizationErrorInvalidRequest();
  }

  @Override
  public void requestErrorInvalidScope() {
    resultHandler.authorizationErrorInvalidScope();
  }

  @Override
  public void requestError() {
    resultHandler.authorizationError();
  }

  @Override
  public void requestErrorInvalidApplication() {
    resultHandler.authorizationError();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    resultHandler.authorizationError();
  }

  @Override
  public void requestErrorNotAuthenticated() {
    resultHandler.authorizationError();
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    resultHandler.authorizationError();
  }
}
