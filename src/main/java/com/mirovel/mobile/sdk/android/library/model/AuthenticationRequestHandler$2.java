package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;

/**
 * Receives the outcome of reading the PIN for one request.
 */
final class AuthenticationRequestHandler$2 implements ReadDataHandler {

  private static final byte[] DATA = {62, 58, -15, 86, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5, -4, -6, 9, -64, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11, 1, 7};
  private static int DATA_KEY = 208;
  final AuthenticationRequestHandler handler;
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;

  AuthenticationRequestHandler$2(AuthenticationRequestHandler handler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest) {
    this.handler = handler;
    this.authenticationRequest = authenticationRequest;
  }

  @Override
  public final void readException(Exception exception) {
    byte tagKey = (byte) (DATA[19] - 1);
    String tag = decodeString(tagKey, tagKey, (byte) (tagKey | 0x1a)).intern();
    byte messageKey = DATA[19];
    String message = decodeString(messageKey, messageKey, DATA[8]).intern();
    Log.d(tag, message);
    this.handler.answerRequest(this.authenticationRequest.getId(), this.authenticationRequest.getToken(), false);
  }

  @Override
  public final void readSuccess(String refreshToken) {
    this.handler.answerRequestWithPin(this.authenticationRequest, refreshToken);
  }

  // Rebuilds an obfuscated string from DATA.
  private static String decodeString(int startKey, byte lengthKey, short offsetKey) {
    // The output has lengthKey * 9 + 19 bytes; a lengthKey of 1 gives 28. Each later byte adds the
    // next DATA entry.
    int index = offsetKey + 4;
    int value = 5 * startKey + 65;
    byte[] out = new byte[lengthKey * 9 + 19];
    int last = out.length - 1;
    int pos = 0;
    while (true) {
      out[pos] = (byte) value;
      index++;
      if (pos == last) {
        return new String(out, 0);
      }
      pos++;
      value = value + DATA[index];
    }
  }
}
