package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;

/**
 * The refresh token read under the current PIN; the server checks it by refreshing the token.
 */
final class AuthorizationFlowController$10 implements ReadDataHandler {

  final AuthorizationFlowController controller;
  final char[] pin;
  final MirovelAuthorizationHandler handler;
  final boolean changingPin;

  AuthorizationFlowController$10(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler, final boolean changingPin) {
    this.controller = controller;
    this.pin = pin;
    this.handler = handler;
    this.changingPin = changingPin;
  }

  @Override
  public void readSuccess(final String refreshToken) {
    AuthorizationFlowController.requestTokenWithPin(controller, pin, handler, changingPin);
  }

  @Override
  public void readException(final Exception exception) {
    handler.authorizationError();
  }
}
