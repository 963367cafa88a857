package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogHandler;

/**
 * The PIN created after a first authorization: a valid one protects the refresh token, an invalid
 * one is asked for again.
 */
final class AuthorizationFlowController$2 implements PinDialogHandler {

  final AuthorizationFlowController controller;

  AuthorizationFlowController$2(final AuthorizationFlowController controller) {
    this.controller = controller;
  }

  @Override
  public void pinEntered(final char[] pin) {
    if (AuthorizationFlowController.isPinAccepted(controller, pin)) {
      AuthorizationFlowController.submitPin(controller, pin);
    } else {
      AuthorizationFlowController.finishAuthorization(controller);
    }
  }

  @Override
  public void pinCanceled() {
    controller.pinManager.clearTokens();
    controller.authorizationHandler.authorizationError();
  }
}
