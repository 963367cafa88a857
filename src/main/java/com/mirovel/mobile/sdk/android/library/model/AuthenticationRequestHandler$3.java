package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogHandler;

/**
 * The answer to a transaction that asks for a plain confirmation.
 */
final class AuthenticationRequestHandler$3 implements ConfirmationDialogHandler {

  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$3(final AuthenticationRequestHandler handler,
      final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public void confirmed() {
    handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), true);
  }

  @Override
  public void canceled() {
    handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), false);
  }
}
