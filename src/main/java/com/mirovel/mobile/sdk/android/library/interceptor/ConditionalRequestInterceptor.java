/*
 * Picks the request an OkHttp chain proceeds with. It reflectively gets an owner object, reads a
 * boolean from it, and if that is true proceeds with a request returned by a static method of
 * another class; otherwise it proceeds with the chain's own request.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import unnamed.ReflectionHelper;

/**
 * Proceeds with a request supplied by another component when its flag is set, otherwise with the original request.
 */
public final class ConditionalRequestInterceptor implements Interceptor {

  @Override
  public final Response intercept(final Chain chain) throws IOException {
    try {
      final Object flagOwner;
      try {
        // Method.invoke wraps an exception thrown by the called method in an
        // InvocationTargetException, and getCause takes that original exception back out.
        flagOwner = ReflectionHelper.loadClass("\u02c9").getMethod("\u02ca").invoke(null);
      } catch (final Throwable e) {
        throw e.getCause();
      }
      final boolean isFlagSet;
      try {
        isFlagSet = (Boolean) ReflectionHelper.loadClass("\u02c9").getMethod("\u02bc").invoke(flagOwner);
      } catch (final Throwable e) {
        throw e.getCause();
      }

      if (isFlagSet) {
        final Request signedRequest;
        try {
          signedRequest = (Request) ReflectionHelper.loadClass("com.mirovel.mobile.sdk.android.library.interceptor.\u02cb")
              .getMethod("\u02ca").invoke(null);
        } catch (final Throwable e) {
          throw e.getCause();
        }
        return chain.proceed(signedRequest);
      } else {
        return chain.proceed(chain.request());
      }
    } catch (final Throwable undeclared) {
      // Checked throwables from the reflective steps pass through rethrow, so callers receive the
      // original exception unwrapped and undeclared.
      throw rethrow(undeclared);
    }
  }

  // rethrows any throwable without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // The cast to T is erased, so the compiler treats this throw as unchecked; the return type
    // only lets callers write throw rethrow(...).
    throw (T) thrown;
  }

}
