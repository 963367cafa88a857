package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for a PIN answer. A failure reopens the PIN dialog until the attempt limit is reached.
 */
final class AuthenticationRequestHandler$5 implements Callback<Response> {

  private static final byte[] DATA = {102, -16, -71, -104, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25, 13, -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1, 68, -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};
  private static int DATA_KEY = 76;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;
  final AuthenticationRequestHandler handler;

  AuthenticationRequestHandler$5(AuthenticationRequestHandler handler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public final void failure(RetrofitError error) {
    String id = this.authenticationRequest.getId();
    int attempts = 0;
    if (this.handler.attemptCounts.containsKey(id)) attempts = this.handler.attemptCounts.get(id).intValue();
    if (attempts >= this.authenticationRequest.getOptions().getMaxAttempts()) {
      String tag = decodeString(DATA[28], DATA[7], DATA[116]).intern();
      byte messageKey = DATA[18];
      String message = decodeString(messageKey, messageKey, messageKey).intern();
      Log.d(tag, message);
      return;
    }
    this.handler.processRequest(this.authenticationRequest);
  }

  @Override
  public final void success(Response result, Response response) {
    String tag = decodeString(DATA[28], DATA[7], DATA[116]).intern();
    byte startKey = DATA[28];
    String message = decodeString(startKey, (byte) (startKey | 0x28), 49).intern();
    Log.d(tag, message);
  }

  // Rebuilds an obfuscated string from DATA.
  private static String decodeString(byte startKey, byte offsetKey, int lengthKey) {
    // The output has 73 - lengthKey bytes, so a lengthKey of 49 gives 24. The first byte is 85 -
    // 20 * startKey, and each later byte subtracts the next DATA entry.
    int index = 45 - offsetKey;
    int value = 85 - startKey * 20;
    byte[] out = new byte[73 - lengthKey];
    int last = out.length - 1;
    int pos = 0;
    while (true) {
      out[pos] = (byte) value;
      if (pos == last) {
        return new String(out, 0);
      }
      pos++;
      value = value - DATA[index];
      index++;
    }
  }
}
