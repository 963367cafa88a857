package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogHandler;

/**
 * The new PIN of a PIN change: a valid one is stored after the current PIN unlocks the refresh
 * token again, an invalid one is asked for again.
 */
final class AuthorizationFlowController$3 implements PinDialogHandler {

  final AuthorizationFlowController controller;
  final char[] currentPin;

  AuthorizationFlowController$3(final AuthorizationFlowController controller, final char[] currentPin) {
    this.controller = controller;
    this.currentPin = currentPin;
  }

  @Override
  public void pinEntered(final char[] pin) {
    if (AuthorizationFlowController.isPinAccepted(controller, pin)) {
      AuthorizationFlowController.submitPinPair(controller, currentPin, pin);
    } else {
      AuthorizationFlowController.requestNewPin(controller, currentPin);
    }
  }

  @Override
  public void pinCanceled() {
    controller.authorizationHandler.authorizationError();
  }
}
