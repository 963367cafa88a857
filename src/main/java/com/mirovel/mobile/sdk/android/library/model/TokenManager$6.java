package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.u2bf;
import com.mirovel.mobile.sdk.android.library.model.entity.if_;

/**
 * A refresh token read from the secure store under a PIN is held in memory again, so the next
 * refresh or store can use it; the outcome is then handed on.
 */
final class TokenManager$6 implements u2bf {

  final TokenManager manager;
  final u2bf callback;

  TokenManager$6(final TokenManager manager, final u2bf callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public void readSuccess(final String refreshToken) {
    final if_ token = manager.accessToken;
    manager.accessToken = token == null ? new if_(null, null, refreshToken, null, null)
        : new if_(token.ˊ(), token.ˋ(), refreshToken, token.ˏ(), token.ᐝ());
    callback.readSuccess(refreshToken);
  }

  @Override
  public void readException(final Exception exception) {
    callback.readException(exception);
  }
}
