/*
 * Builds a single user-agent string in the constructor and adds it to every request under a header
 * name decoded in intercept. The string joins fixed decoded pieces with the app version, the
 * Android release, the device model and manufacturer (each passed through replaceAll) and a system
 * property. The fields are protected, so HeadersRequestInterceptor can send the same values under
 * its own headers.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

/**
 * Adds a header built from the app version and the device properties to every request.
 */
public class UserAgentRequestInterceptor implements RequestInterceptor {

  /**
   * decode reads from this table, and single entries also serve as its arguments, so one edit can
   * change several decoded strings.
   */
  private static final byte[] ENCODED_STRINGS = {15, 111, -86, 111, 24, 1, 25, 8, 5, 6, 41, -3, 24, -58, 31, 49, 9, 20,
      17, 42, 2, 13, 13, 16, 6, -62, 62, -4, 18, -32, 19, 15, -58, 62, 28, -4, 16, 5, 13, 13, 7, 13, 12, 7, 49, 6, -2,
      26, 14, 0, 18, 16, -16};

  /**
   * Computed once per instance in the constructor. Later changes to the config model or device
   * properties do not affect it.
   */
  protected final String userAgent;
  protected final String appVersion;

  public UserAgentRequestInterceptor(final MirovelClientConfigModel configModel) {
    appVersion = configModel.getAppVersion();
    // String.replaceAll treats the first decoded string as a regular expression and the second as
    // its replacement. The same pair is applied to the manufacturer below.
    final String model = Build.MODEL.replaceAll(decode(ENCODED_STRINGS[49], ENCODED_STRINGS[23], ENCODED_STRINGS[28]),
        decode(ENCODED_STRINGS[49], ENCODED_STRINGS[8], (byte) -ENCODED_STRINGS[11]));
    final String manufacturer = Build.MANUFACTURER.replaceAll(decode(ENCODED_STRINGS[49], ENCODED_STRINGS[23], ENCODED_STRINGS[28]),
        decode(ENCODED_STRINGS[49], ENCODED_STRINGS[8], (byte) -ENCODED_STRINGS[11]));
    // The pieces are joined by the same decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23],
    // ENCODED_STRINGS[28]) separator. If System.getProperty returns null, StringBuilder appends
    // the text "null".
    userAgent = new StringBuilder(decode(ENCODED_STRINGS[42], ENCODED_STRINGS[8], 38)) //
        .append(decode(ENCODED_STRINGS[0], (byte) (ENCODED_STRINGS[0] - 4), (byte) (ENCODED_STRINGS[0] - 4))) //
        .append(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23], ENCODED_STRINGS[28])).append(appVersion) //
        .append(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23], ENCODED_STRINGS[28]))
        .append(decode(ENCODED_STRINGS[9], ENCODED_STRINGS[49], (byte) (ENCODED_STRINGS[49] | 0x38))) //
        .append(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23], ENCODED_STRINGS[28])).append(Build.VERSION.RELEASE) //
        .append(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23], ENCODED_STRINGS[28])).append(model) //
        .append(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23], ENCODED_STRINGS[28])).append(manufacturer) //
        .append(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[23], ENCODED_STRINGS[28]))
        .append(System.getProperty(decode(ENCODED_STRINGS[9], ENCODED_STRINGS[16], 70))) //
        .append(decode(ENCODED_STRINGS[49], ENCODED_STRINGS[23], ENCODED_STRINGS[28]))
        .append(decode(ENCODED_STRINGS[49], ENCODED_STRINGS[8], ENCODED_STRINGS[49]))
        .toString();
  }

  @Override
  public void intercept(final RequestFacade request) {
    // The header name is decoded on each call and the prebuilt userAgent is reused.
    request.addHeader(decode(ENCODED_STRINGS[16], ENCODED_STRINGS[20], 44), userAgent);
  }

  /**
   * Returns lastIndex + 1 bytes, starting at value + 41, and each later byte adds
   * ENCODED_STRINGS[index] - 11 from index 3 * offset + 4 on. For example, lastIndex 0 gives a
   * single byte and reads no table entry. The result is interned.
   */
  private static String decode(final int lastIndex, final int offset, int value) {
    int index = 3 * offset + 4;
    value += 41;
    final int length = lastIndex + 1;
    final byte[] chars = new byte[length];
    int position = 0;
    while (true) {
      chars[position++] = (byte) value;
      if (position == length) {
        return new String(chars, 0).intern();
      }
      value = value + ENCODED_STRINGS[index++] - 11;
    }
  }

}
