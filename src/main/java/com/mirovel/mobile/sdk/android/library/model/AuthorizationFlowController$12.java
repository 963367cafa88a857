package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;

/**
 * The refresh token stored under the PIN created after a first authorization.
 */
final class AuthorizationFlowController$12 implements StorageHandler {

  final AuthorizationFlowController controller;

  AuthorizationFlowController$12(final AuthorizationFlowController controller) {
    this.controller = controller;
  }

  @Override
  public void storageSuccess() {
    controller.authorizationHandler.authorizationSuccess();
  }

  @Override
  public void storageError() {
    controller.authorizationHandler.authorizationError();
  }
}
