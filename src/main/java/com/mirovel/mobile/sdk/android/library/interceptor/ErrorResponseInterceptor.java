package com.mirovel.mobile.sdk.android.library.interceptor;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Switches to signed requests once the flag is set, or once the server rejects a request with the expected error code; otherwise passes the
 * response through.
 */
public final class ErrorResponseInterceptor implements Interceptor {

  private static final byte[] ENCODED_STRINGS = {90, 111, 116, -78, 3, -3, -3};

  private final Gson gson;
  private final MirovelClientConfigModel configModel;
  private final InstallationFlagStore flagStore;

  public ErrorResponseInterceptor(final MirovelClientConfigModel configModel, final InstallationFlagStore flagStore) {
    gson = new Gson();
    this.configModel = configModel;
    this.flagStore = flagStore;
  }

  @Override
  public final Response intercept(final Chain chain) throws IOException {
    // case when flag was previously set
    if (flagStore.isFlagSet()) {
      // A new instance per request, so its retry count starts at 0 for each one.
      return new SignedRequestInterceptor(configModel).intercept(chain);
    } else {
      // fall back to signed requests when the server rejects the request with the expected error code
      final Response originalResponse = chain.proceed(chain.request());

      final MediaType responseBodyMediaType = originalResponse.body().contentType();
      // string() consumes the body, so the content type is saved first and the response is rebuilt
      // below with a copy.
      final String originalResponseBodyString = originalResponse.body().string();

      // && short-circuits, so the body is parsed as JSON only for a 400 response.
      final boolean requiresSignedRequest = (
          originalResponse.code() == HttpsURLConnection.HTTP_BAD_REQUEST &&
              decodeErrorCode().equals(errorCode(originalResponseBodyString))
      );

      if (requiresSignedRequest) {
        // Stored before retrying, so later requests take the signed path straight away.
        flagStore.markFlagIfAbsent();
        return new SignedRequestInterceptor(configModel).intercept(chain);
      } else {
        final ResponseBody responseBody = ResponseBody.create(responseBodyMediaType,
            originalResponseBodyString);
        return originalResponse.newBuilder()
            .body(responseBody)
            .build();
      }
    }
  }

  /**
   * The error code of an error body, or null when the body is empty or not JSON.
   */
  private String errorCode(final String body) {
    try {
      final ErrorResponse errorResponse = gson.fromJson(body, ErrorResponse.class);
      return errorResponse == null ? null : errorResponse.getError();
    } catch (final JsonParseException e) {
      return null;
    }
  }

  /**
   * Always 4 chars. The first is 54, and each next one subtracts data[index] + 3, reading indexes
   * 4 to 6.
   */
  private static String decodeErrorCode() {
    final byte[] chars = new byte[4];
    int value = 54;
    int index = 3;
    int position = -1;
    while (true) {
      chars[++position] = (byte) value;
      index++;
      if (position == 3) {
        return new String(chars, 0).intern();
      }
      value = value - ENCODED_STRINGS[index] - 3;
    }
  }

}
