/*
 * Every constructor funnels into the one taking a Converter and a RequestInterceptor. That one
 * starts from the RestAdapter.Builder that ResourceRequestCallback makes for the client's config
 * and HTTP client, and overrides the converter or interceptor only when one is given. Subclasses
 * supply the action itself and the handling of 401 and 400. handleFailure turns a RetrofitError
 * into exactly one call on the handler, using the handler's retry flag so that reauthorization is
 * attempted once.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestCallback;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.Converter;

import unnamed.StringConverter;

/**
 * A helper for calls to the app's resource server: a RestAdapter for the resource base URL, with the
 * converter and request interceptor it is given, and the mapping of a failed call onto its handler.
 */
public abstract class GeneralResourceHelperAbstract<H extends MirovelErrorResourceHandler> {

  /**
   * Kept so that subclasses can reach the client when they perform or retry an action.
   */
  protected final MirovelClient mirovelClient;
  /**
   * Built once per helper from the builder below; it is never rebuilt, so a later change to the
   * config does not reach it.
   */
  protected final RestAdapter restAdapter;

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient) throws Throwable {
    this(mirovelClient, false);
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseAsString) throws Throwable {
    this(mirovelClient, responseAsString, null);
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseAsString,
      final RequestInterceptor requestInterceptor) throws Throwable {
    // true selects a StringConverter so that the body reaches the handler as text; false passes
    // null, which leaves the builder's own converter in place.
    this(mirovelClient, responseAsString ? new StringConverter() : null, requestInterceptor);
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) throws Throwable {
    this(mirovelClient, converter, null);
  }

  public GeneralResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter,
      final RequestInterceptor requestInterceptor) throws Throwable {
    this.mirovelClient = mirovelClient;
    final RestAdapter.Builder builder =
        ResourceRequestCallback.getResourceRestAdapterBuilder(mirovelClient.getConfigModel(), mirovelClient.getRetrofitClient());
    // null for either argument keeps whatever ResourceRequestCallback's builder already set.
    if (converter != null) {
      builder.setConverter(converter);
    }
    if (requestInterceptor != null) {
      builder.setRequestInterceptor(requestInterceptor);
    }
    restAdapter = builder.build();
  }

  public abstract void performResourceAction(H resourceHandler, String[] scopes, String... params);

  protected abstract void performResourceActionImpl(H resourceHandler, String[] scopes, String... params);

  /**
   * Package-private, so only a subclass in this package can implement it and be concrete.
   */
  abstract void handleUnauthorized(RetrofitError retrofitError, H resourceHandler, String[] scopes, String[] params);

  abstract void handleBadRequest(H resourceHandler);

  /**
   * A 401 reauthorizes once, a 400 is a bad request, anything else a generic error.
   */
  protected void handleFailure(final RetrofitError retrofitError, final H resourceHandler, final String[] scopes,
      final String[] params) {
    // A failure without a response, such as a network error, counts as status 0 and falls through
    // to resourceCallError.
    final int status = retrofitError.getResponse() == null ? 0 : retrofitError.getResponse().getStatus();
    // A first 401 goes to handleUnauthorized, while a 401 on a handler already marked as a retry
    // ends in resourceCallErrorAuthenticationFailed; a 400 goes to handleBadRequest, and 500 or 0
    // go to resourceCallError.
    if (status == 401 && !resourceHandler.isRetry()) {
      handleUnauthorized(retrofitError, resourceHandler, scopes, params);
    } else if (status == 401) {
      resourceHandler.resourceCallErrorAuthenticationFailed();
    } else if (status == 400) {
      handleBadRequest(resourceHandler);
    } else {
      resourceHandler.resourceCallError();
    }
  }
}
