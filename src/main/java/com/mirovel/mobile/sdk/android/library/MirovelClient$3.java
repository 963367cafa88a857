package com.mirovel.mobile.sdk.android.library;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;

/**
 * Reports the server's answer to a logout to the app's handler.
 */
public final class MirovelClient$3 implements RevocationHandler {

  final MirovelClient client;
  final MirovelLogoutHandler handler;

  MirovelClient$3(final MirovelClient client, final MirovelLogoutHandler handler) {
    this.client = client;
    this.handler = handler;
  }

  @Override
  public final void requestSuccess() {
    handler.logoutSuccess();
  }

  @Override
  public final void requestError() {
    handler.logoutError();
  }
}
