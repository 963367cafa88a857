package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.RequestCallback;
import com.mirovel.mobile.sdk.android.library.handlers.SignatureVerificationHandler;

/**
 * The verdict on the id token of a token response: a valid one completes the token request, an
 * invalid one is dropped and the request fails.
 */
final class TokenValidatorTokenApiCallback implements SignatureVerificationHandler {

  final TokenManager manager;
  final RequestCallback requestHandler;

  TokenValidatorTokenApiCallback(final TokenManager manager, final RequestCallback requestHandler) {
    this.manager = manager;
    this.requestHandler = requestHandler;
  }

  @Override
  public void onSuccess() {
    requestHandler.requestSuccess();
  }

  @Override
  public void onFailure() {
    manager.removeIdToken();
    requestHandler.requestError();
  }
}
