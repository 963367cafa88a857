package com.mirovel.mobile.sdk.android.library.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Records each request it passes on, so that {@link ConditionalRequestInterceptor} can send the
 * recorded one again.
 */
public final class RequestRecordingInterceptor implements Interceptor {

  @Override
  public Response intercept(final Chain chain) throws IOException {
    u2cb.record(chain.request());
    return chain.proceed(chain.request());
  }
}
