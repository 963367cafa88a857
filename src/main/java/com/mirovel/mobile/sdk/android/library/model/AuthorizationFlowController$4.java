package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;

/**
 * The refresh token read back under the current PIN during a PIN change; it is stored under the
 * new PIN.
 */
final class AuthorizationFlowController$4 implements ReadDataHandler {

  final AuthorizationFlowController controller;
  final char[] newPin;
  final char[] currentPin;

  AuthorizationFlowController$4(final AuthorizationFlowController controller, final char[] newPin, final char[] currentPin) {
    this.controller = controller;
    this.newPin = newPin;
    this.currentPin = currentPin;
  }

  @Override
  public void readSuccess(final String refreshToken) {
    AuthorizationFlowController.submitPinWithHandler(controller, newPin, controller.authorizationHandler);
  }

  @Override
  public void readException(final Exception exception) {
    controller.authorizationHandler.authorizationError();
  }
}
