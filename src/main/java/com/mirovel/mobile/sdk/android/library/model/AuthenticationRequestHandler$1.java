package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;

/**
 * The answer to a transaction that asks for a PIN: the PIN unlocks the refresh token that goes
 * with the answer; a cancel rejects the transaction.
 */
final class AuthenticationRequestHandler$1 implements ConfirmationWithPin.Handler {

  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$1(final AuthenticationRequestHandler handler,
      final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public void confirmed(final char[] pin) {
    handler.pinAuthenticator.readData(pin, new AuthenticationRequestHandler$2(handler, authenticationRequest));
  }

  @Override
  public void canceled() {
    handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), false);
  }
}
