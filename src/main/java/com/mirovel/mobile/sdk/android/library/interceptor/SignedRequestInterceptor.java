/*
 * Signs each request with TunnelCodec, sends it, and decrypts the response when it counts as
 * successful. A response is successful when its status is below 400 and a decoded header is
 * present and non-empty. If the shared session from ServiceLocator needs a handshake, intercept
 * first runs the ConfigInterceptor on the same chain and increments retryCount. A 410 resets that
 * session and restarts intercept. Once retryCount reaches MAX_RETRIES, a failed response throws an
 * IOException.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import unnamed.TunnelCodec;
import unnamed.ConfigInterceptor;

/**
 * Signs requests, checks the responses and retries a limited number of times.
 */
public final class SignedRequestInterceptor implements Interceptor {

  private static final int MAX_RETRIES = 3;

  private static final byte[] ENCODED_STRINGS = {96, -46, -17, 62, 23, 4, -1, -11, -5, -72, 80, -9, -83, 63, 8, -6, -4,
      4, -11, -9, -10, -6, 15, -19, -73, 83, -18, 7, -16, -76, 62, -5, -2, 4, -10, 5, -14, -72, 69, 1, -12, 8, -21, 14,
      -3, -6, -1, -22, 13, -3, -7, -17, 23, 4, -1, -11, -5, -72, 80, -9, -83, 63, 11, -17, -8, 15, -19, -73, 61, -69,
      68, -11, 9, -14, 11, -15, -11, 6, -10, -47, 30, 27, -13, -2, -2, 1, -9, -64, 24, 41};

  /**
   * Per-instance state shared across the recursive calls. It is reset to 0 on success and when the
   * limit throws, so a reused instance starts from zero.
   */
  private int retryCount = 0;
  private final TunnelCodec requestSigner;
  private final ConfigInterceptor tokenRefresher;

  public SignedRequestInterceptor(final MirovelClientConfigModel configModel) {
    tokenRefresher = new ConfigInterceptor(configModel);
    requestSigner = new TunnelCodec(configModel.getBaseUrl());
  }

  @Override
  public final Response intercept(final Chain chain) throws IOException {
    // The handshake check runs before signing, and each handshake counts toward MAX_RETRIES.
    if (ServiceLocator.getPayloadEncryptionSession().isHandshakeNeeded()) {
      retryCount += 1;
      tokenRefresher.intercept(chain);
    }
    return proceedRequest(chain);
  }

  private Response proceedRequest(final Chain chain) throws IOException {
    try {
      final Request mirovelRequest = chain.request();
      final Request signedRequest = requestSigner.buildRequest(mirovelRequest);

      final Response response = chain.proceed(signedRequest);

      final byte headerSeed = (byte) (ENCODED_STRINGS[39] - 1);
      // The header name is rebuilt for every response. Its seed and offset both come from
      // ENCODED_STRINGS[39].
      final String requiredHeader = decode(headerSeed, (byte) (headerSeed | 0x19), (byte) (ENCODED_STRINGS[39] - 1)).intern();
      // Both checks use the same header value: null means the header is missing, and "" means it
      // is empty.
      final boolean requestSucceeded = (response.code() < HttpsURLConnection.HTTP_BAD_REQUEST) &&
          (response.header(requiredHeader) != null) &&
              !"".equals(response.header(requiredHeader));

      if (!requestSucceeded) {
        // The answer is not used: closed, so its connection is released before a retry or throw.
        response.body().close();
      }
      // Success is checked first and the limit second, so a 410 that arrives at the limit throws
      // instead of resetting the session.
      if (requestSucceeded) {
        retryCount = 0;
        // The original chain request is passed along with the response, not the signed one.
        return requestSigner.decryptResponse(response, chain.request());
      } else if (retryCount >= MAX_RETRIES) {
        retryCount = 0;
        throw new IOException(decode(ENCODED_STRINGS[39], (byte) -ENCODED_STRINGS[28], (byte) -ENCODED_STRINGS[28]).intern());
      } else if (response.code() == HttpsURLConnection.HTTP_GONE) {
        ServiceLocator.getPayloadEncryptionSession().reset();
        // Recursion goes through intercept, which may start a new handshake and raise retryCount
        // before signing again.
        return intercept(chain);
      } else {
        final byte messageOffset = (byte) (ENCODED_STRINGS[39] - 1);
        // Any other failure under the limit, such as a 5xx status or a missing header, throws at
        // once without another attempt.
        throw new IOException(decode(ENCODED_STRINGS[39], messageOffset, (byte) (messageOffset | 0x25)).intern());
      }
    } catch (final GeneralSecurityException ex) {
      // Security errors from signing or decrypting are wrapped, because intercept may only throw
      // IOException.
      throw new IOException(ex);
    }
  }

  /**
   * Builds lengthBase + 12 bytes. The first is 88 - 18 * seed, and each later byte adds
   * ENCODED_STRINGS[index] + 4, with reads starting at index 3 * offset + 4.
   */
  private static String decode(final short seed, final byte offset, final byte lengthBase) {
    int index = 3 * offset + 4;
    int value = 88 - seed * 18;
    final int length = lengthBase + 12;
    final int lastIndex = length - 1;
    final byte[] chars = new byte[length];
    int position = 0;
    while (true) {
      chars[position] = (byte) value;
      if (position++ == lastIndex) {
        return new String(chars, 0);
      }
      value = value + ENCODED_STRINGS[index++] + 4;
    }
  }

}
