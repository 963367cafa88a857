package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;

/**
 * The refresh token stored under a PIN the user just entered; the handler hears the outcome.
 */
final class AuthorizationFlowController$5 implements StorageHandler {

  final AuthorizationFlowController controller;
  final MirovelAuthorizationHandler handler;

  AuthorizationFlowController$5(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler) {
    this.controller = controller;
    this.handler = handler;
  }

  @Override
  public void storageSuccess() {
    handler.authorizationSuccess();
  }

  @Override
  public void storageError() {
    handler.authorizationError();
  }
}
