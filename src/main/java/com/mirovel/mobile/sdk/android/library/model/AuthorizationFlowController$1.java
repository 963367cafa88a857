package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;

/**
 * A first registration: once the client is registered it is validated and the flow goes on.
 */
final class AuthorizationFlowController$1 implements DynamicClientRegistrationHandler {

  final AuthorizationFlowController controller;
  final MirovelAuthorizationHandler handler;
  final String[] scopes;
  final AuthorizationInitHandler initHandler;

  AuthorizationFlowController$1(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler,
      final String[] scopes, final AuthorizationInitHandler initHandler) {
    this.controller = controller;
    this.handler = handler;
    this.scopes = scopes;
    this.initHandler = initHandler;
  }

  @Override
  public void registrationSuccess() {
    AuthorizationFlowController.connectAndAuthorize(controller, scopes, handler, initHandler);
  }

  @Override
  public void registrationError() {
    handler.authorizationError();
  }

  @Override
  public void registrationErrorBadRequest() {
    handler.authorizationErrorInvalidRequest();
  }

  @Override
  public void registrationErrorInvalidApplication() {
    handler.authorizationError();
  }
}
