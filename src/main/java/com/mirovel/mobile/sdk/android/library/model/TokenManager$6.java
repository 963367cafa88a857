package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

/**
 * A refresh token read from the secure store under a PIN is held in memory again, so the next
 * refresh or store can use it; the outcome is then handed on.
 */
final class TokenManager$6 implements ReadDataHandler {

  final TokenManager manager;
  final ReadDataHandler callback;

  TokenManager$6(final TokenManager manager, final ReadDataHandler callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public void readSuccess(final String refreshToken) {
    final TokenResponse token = manager.accessToken;
    manager.accessToken = token == null ? new TokenResponse(null, null, refreshToken, null, null)
        : new TokenResponse(token.getTokenType(), token.getAccessToken(), refreshToken, token.getExpiresIn(), token.getIdToken());
    callback.readSuccess(refreshToken);
  }

  @Override
  public void readException(final Exception exception) {
    callback.readException(exception);
  }
}
