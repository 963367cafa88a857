/*
 * Retrofit interceptor that extends the user-agent interceptor. The superclass supplies the user
 * agent and app version, and the constructor adds the platform and identifier from the config
 * model. Each call to intercept then adds five headers, whose names decode rebuilds from the byte
 * table every time.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.os.Build;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

/**
 * Adds headers with the user agent, the app platform, the app identifier, the app version and the OS version to every request.
 */
public final class HeadersRequestInterceptor extends UserAgentRequestInterceptor {

  /**
   * Holds the data decode walks to build the header names. Single entries also serve as decode
   * arguments, so changing one entry can change several names.
   */
  private static final byte[] ENCODED_STRINGS = {17, -29, 112, 2, -32, 45, 42, 2, 13, 13, 16, 6, -49, 31, 58, 11, -56,
      52, 26, 24, 12, 1, 17, 10, 41, -3, 24, -58, 31, 49, 9, 20, 17, -32, 45, 42, 2, 13, 13, 16, 6, -49, 31, 58, 11,
      -56, 39, 38, 12, 20, 17, 0, 8, 14, 7, 24, -32, 45, 42, 2, 13, 13, 16, 6, -49, 45, 47, -59, 52, 26, 24, 12, 1, 17,
      10, -32, 45, 42, 2, 13, 13, 16, 6, -49, 31, 58, 11, -56, 46, 39, 0, 30, -3, 20, 14, 6};

  private final String appPlatform;
  private final String appIdentifier;

  public HeadersRequestInterceptor(final MirovelClientConfigModel configModel) {
    super(configModel);
    appPlatform = configModel.getAppPlatform();
    appIdentifier = configModel.getAppIdentifier();
  }

  @Override
  public final void intercept(final RequestFacade request) {
    // Each argument set chooses a start index, a seed and a length in ENCODED_STRINGS. Header
    // names therefore depend only on the table and not on the request.
    request.addHeader(decode((byte) (ENCODED_STRINGS[31] - 1), ENCODED_STRINGS[51], ENCODED_STRINGS[21]), userAgent);
    request.addHeader(decode((byte) 70, ENCODED_STRINGS[20], ENCODED_STRINGS[51]), appPlatform);
    request.addHeader(decode((byte) 28, ENCODED_STRINGS[53], ENCODED_STRINGS[51]), appIdentifier);
    request.addHeader(decode((byte) -ENCODED_STRINGS[21], ENCODED_STRINGS[15], ENCODED_STRINGS[51]), appVersion);
    request.addHeader(decode((byte) (ENCODED_STRINGS[17] - 1), ENCODED_STRINGS[23], ENCODED_STRINGS[51]), Build.VERSION.RELEASE);
  }

  /**
   * Returns a string of lengthBase + 10 bytes. The first byte is 88 - 3 * seed, and each later
   * byte adds ENCODED_STRINGS[index] - 11, with reads starting at offset + 5 because index is
   * incremented before use. For example, lengthBase 0 gives ten bytes and reads nine table
   * entries. The result is interned.
   */
  private static String decode(final byte offset, final byte lengthBase, final byte seed) {
    int index = offset + 4;
    int value = 88 - 3 * seed;
    final int length = lengthBase + 10;
    final int lastIndex = length - 1;
    final byte[] chars = new byte[length];
    int position = 0;
    while (true) {
      index++;
      chars[position] = (byte) value;
      if (position == lastIndex) {
        return new String(chars, 0).intern();
      }
      position++;
      value = value + ENCODED_STRINGS[index] - 11;
    }
  }

}
