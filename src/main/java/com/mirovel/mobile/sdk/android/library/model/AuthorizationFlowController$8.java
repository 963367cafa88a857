package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Starts a PIN change on the task runner: the current PIN is asked first.
 */
final class AuthorizationFlowController$8 implements Runnable {

  final AuthorizationFlowController controller;
  final MirovelAuthorizationHandler handler;

  AuthorizationFlowController$8(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler) {
    this.controller = controller;
    this.handler = handler;
  }

  @Override
  public void run() {
    AuthorizationFlowController.requestCurrentPinFlagged(controller, handler);
  }
}
