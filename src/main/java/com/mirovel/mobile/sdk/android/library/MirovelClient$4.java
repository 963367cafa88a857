package com.mirovel.mobile.sdk.android.library;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;

/**
 * Reports a disconnect to the app's handler; the device is disconnected whatever the server says.
 */
public final class MirovelClient$4 implements RevocationHandler {

  final MirovelClient client;
  final MirovelDisconnectHandler handler;

  MirovelClient$4(final MirovelClient client, final MirovelDisconnectHandler handler) {
    this.client = client;
    this.handler = handler;
  }

  @Override
  public final void requestSuccess() {
    handler.disconnectSuccess();
  }

  @Override
  public final void requestError() {
    handler.disconnectSuccess();
  }
}
