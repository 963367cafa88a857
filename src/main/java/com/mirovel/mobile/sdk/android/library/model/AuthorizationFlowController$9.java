package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogHandler;

/**
 * The current PIN the user entered; it unlocks the stored refresh token.
 */
final class AuthorizationFlowController$9 implements PinDialogHandler {

  final AuthorizationFlowController controller;
  final MirovelAuthorizationHandler handler;
  final boolean changingPin;

  AuthorizationFlowController$9(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler,
      final boolean changingPin) {
    this.controller = controller;
    this.handler = handler;
    this.changingPin = changingPin;
  }

  @Override
  public void pinEntered(final char[] pin) {
    AuthorizationFlowController.validatePin(controller, pin, handler, changingPin);
  }

  @Override
  public void pinCanceled() {
    handler.authorizationError();
  }
}
