package com.mirovel.mobile.sdk.android.library.interceptor;

import com.squareup.okhttp.Request;

/**
 * Holds the last request {@link RequestRecordingInterceptor} recorded, for
 * {@link ConditionalRequestInterceptor} to send again.
 */
public final class u2cb {

  private static Request request;

  public static synchronized Request ˊ() {
    return request;
  }

  static synchronized void record(final Request recorded) {
    request = recorded;
  }
}
