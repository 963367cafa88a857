package com.mirovel.mobile.sdk.android.library;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;

/**
 * Opens the authorize URL through the client's URL handler, or an intent when none is set.
 */
final class MirovelClient$2 implements AuthorizationInitHandler {

  final MirovelClient client;

  MirovelClient$2(final MirovelClient client) {
    this.client = client;
  }

  @Override
  public final void initAuthorization(final String url) {
    MirovelClient.openUrl(client, Uri.parse(url));
  }
}
