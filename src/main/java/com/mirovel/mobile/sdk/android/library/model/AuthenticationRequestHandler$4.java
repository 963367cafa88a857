package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for fetching transaction data. It decides whether the request needs a PIN or a plain
 * confirmation.
 */
final class AuthenticationRequestHandler$4 implements Callback<Response> {

  private static final byte[] DATA = {112, -53, -92, -107, -34, 1, -16, -8, 8, -5, 10, -6, 6, 70, -85, 11, 2, 68, -75, -10, 3, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -6, 4, 67, -79, -2, -6, 83, -83, 12, -15, -3, 8, -9, 83, -74, -6, 77, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -74, 1, -8, -2, -4, 8, -6, 6, 70, -85, 11, 2, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, -28, -9, -4, 6, 0, 67, -85, 4, 78, -71, 0, -16, 16, -6, 71, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 56, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -84, -3, 17, -1, -3, -15, -1, 12, -16, 8, -1, -14, 88, -71, 0, -16, 16, -6, 2, 0, 55, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, 25};
  private static int DATA_KEY = 3;
  final AuthenticationRequestHandler handler;
  final String transactionId;

  AuthenticationRequestHandler$4(AuthenticationRequestHandler handler, String transactionId) {
    this.handler = handler;
    this.transactionId = transactionId;
  }

  @Override
  public final void failure(RetrofitError error) {
    String tag = decodeString((byte) (-DATA[2]), (byte) DATA[73], (short) (DATA[111] + 1));
    StringBuilder builder = new StringBuilder();
    byte lengthKey = DATA[87];
    byte startKey = DATA[21];
    Log.w(tag, builder.append(decodeString(lengthKey, startKey, (short) (startKey | 0x65))).append(this.transactionId)
        .append(decodeString((byte) 109, (byte) DATA[24], (short) DATA[21])).append(error.getMessage()).toString());
  }

  @Override
  public final void success(Response result, Response response) {
    String tag = decodeString((byte) (-DATA[2]), (byte) DATA[73], (short) (DATA[111] + 1));
    String message = decodeString((byte) (-DATA[50]), (byte) DATA[73], 62) + this.transactionId;
    Log.d(tag, message);
    com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest request = this.handler.parseAuthenticationRequest(response.getBody());
    // Any failure to read, decrypt or parse the body ends here, with no answer sent to the server.
    if (request == null) {
      byte lengthKey = DATA[21];
      byte startKey = DATA[16];
      Log.e(tag, decodeString(lengthKey, startKey, (short) (startKey | 0xd1)));
      return;
    }
    // The PIN path resets this transaction's count to 0 first, so a fresh fetch of the same id
    // starts with a full set of attempts.
    if (request.getOptions().isPinRequired()) {
      this.handler.attemptCounts.put(request.getId(), 0);
      this.handler.processRequest(request);
      return;
    }
    // Without the PIN flag, a plain confirmation dialog is shown, with its result handled by
    // AuthenticationRequestHandler$3.
    DialogProvider.getInstance().getConfirmationDialog()
        .showDialog(request.getMessage(), request.getOptions().getAction(), new AuthenticationRequestHandler$3(this.handler, request));
  }

  // Rebuilds an obfuscated string from DATA.
  private static String decodeString(byte lengthKey, int startKey, int offsetKey) {
    // The output has 111 - lengthKey bytes. Each later byte is the one before minus the next DATA
    // entry minus 1.
    int index = 214 - offsetKey;
    int length = 111 - lengthKey;
    int value = 70 - startKey;
    byte[] out = new byte[length];
    int pos = 0;
    while (true) {
      out[pos] = (byte) value;
      index++;
      if (++pos == length) {
        return new String(out, 0).intern();
      }
      value = value - DATA[index] - 1;
    }
  }
}
