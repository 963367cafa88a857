package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;

/**
 * A validation of the stored client: with a refresh token stored the current PIN unlocks it, otherwise
 * a new authorization starts. An invalid client was discarded, so it is registered again.
 */
final class AuthorizationFlowController$6 implements ValidationLoopHandler {

  final AuthorizationFlowController controller;
  final String[] scopes;
  final MirovelAuthorizationHandler handler;
  final AuthorizationInitHandler initHandler;

  AuthorizationFlowController$6(final AuthorizationFlowController controller, final String[] scopes,
      final MirovelAuthorizationHandler handler, final AuthorizationInitHandler initHandler) {
    this.controller = controller;
    this.scopes = scopes;
    this.handler = handler;
    this.initHandler = initHandler;
  }

  @Override
  public void validationSuccess() {
    if (controller.pinManager.hasRefreshToken()) {
      AuthorizationFlowController.requestCurrentPin(controller, handler);
    } else {
      AuthorizationFlowController.scheduleAuthorization(controller, scopes, handler, initHandler);
    }
  }

  @Override
  public void validationErrorInvalidClient() {
    controller.authorize(scopes, handler, initHandler);
  }

  @Override
  public void validationError() {
    handler.authorizationError();
  }

  @Override
  public void validationErrorInvalidApplication() {
    handler.authorizationError();
  }

  @Override
  public void validationErrorUnsupportedOS() {
    handler.authorizationError();
  }

  @Override
  public void validationLoopDetected() {
    handler.authorizationError();
  }
}
