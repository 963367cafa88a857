package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestCallback;

/**
 * The authorization code exchanged for tokens: on success the flow finishes, errors map onto the
 * authorization handler.
 */
final class AuthorizationFlowController$13 implements RequestCallback {

  final AuthorizationFlowController controller;
  final MirovelAuthorizationHandler handler;

  AuthorizationFlowController$13(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler) {
    this.controller = controller;
    this.handler = handler;
  }

  @Override
  public void requestSuccess() {
    AuthorizationFlowController.finishAuthorization(controller);
  }

  @Override
  public void requestErrorInvalidRequest() {
    handler.authorizationErrorInvalidRequest();
  }

  @Override
  public void requestErrorInvalidScope() {
    handler.authorizationErrorInvalidScope();
  }

  @Override
  public void requestError() {
    handler.authorizationError();
  }

  @Override
  public void requestErrorInvalidApplication() {
    handler.authorizationError();
  }

  @Override
  public void requestErrorInvalidGrant(final int counterValue) {
    handler.authorizationError();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    handler.authorizationError();
  }

  @Override
  public void requestErrorNotAuthenticated() {
    handler.authorizationError();
  }

  @Override
  public void requestErrorTooManyPinFailures() {
    handler.authorizationError();
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    handler.authorizationError();
  }
}
