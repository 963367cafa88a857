package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;

/**
 * Builds the authorize URL and opens it, on the task runner.
 */
final class AuthorizationFlowController$7 implements Runnable {

  final AuthorizationFlowController controller;
  final AuthorizationInitHandler initHandler;
  final String[] scopes;
  final MirovelAuthorizationHandler handler;

  AuthorizationFlowController$7(final AuthorizationFlowController controller, final AuthorizationInitHandler initHandler,
      final String[] scopes, final MirovelAuthorizationHandler handler) {
    this.controller = controller;
    this.initHandler = initHandler;
    this.scopes = scopes;
    this.handler = handler;
  }

  @Override
  public void run() {
    AuthorizationFlowController.startAuthorization(controller, initHandler, scopes);
  }
}
