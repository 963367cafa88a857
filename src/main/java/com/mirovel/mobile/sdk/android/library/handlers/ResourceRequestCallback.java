/*
 * Translates request-status callbacks into calls on a wrapped error-resource handler. It also
 * offers static factories that assemble Retrofit RestAdapters from a client configuration. Most
 * callbacks forward to one handler method, two throw UnsupportedOperationException, and
 * requestSuccess does nothing. Each factory sets the client, a log level looked up reflectively, a
 * request interceptor and an endpoint taken from the configuration, and lets any failure escape
 * unchecked.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.interceptor.HeadersRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.interceptor.UserAgentRequestInterceptor;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

import unnamed.ReflectionHelper;
import unnamed.StringConverter;

public class ResourceRequestCallback<T extends MirovelErrorResourceHandler> implements RequestCallback {

  private static final byte[] ENCODED_STRINGS = {105, 33, -53, 15, 33, 5, -84, 80, -1, 4, 0, -10, -7, 10, -7, -69, 73, 5,
      -78, 84, -12, 1, 10, -83, 70, 6, 3, 8};
  private static int encodingSeed = 31;

  /**
   * Every callback except requestSuccess and the two throwing ones uses this handler without a
   * null check, so it must come from the one-argument constructor.
   */
  private T resourceHandler;

  public ResourceRequestCallback() {
  }

  public ResourceRequestCallback(final T resourceHandler) {
    this.resourceHandler = resourceHandler;
  }

  @Override
  public void requestSuccess() {

  }

  @Override
  public void requestError() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void requestErrorInvalidRequest() {
    resourceHandler.resourceCallBadRequest();
  }

  @Override
  public void requestErrorInvalidGrant(final int counterValue) {
    // Invalid-grant outcomes, counter value included, are not handled by this callback type; the
    // message text is built by decode from ENCODED_STRINGS.
    throw new UnsupportedOperationException(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[10], ENCODED_STRINGS[10]).intern());
  }

  @Override
  public void requestErrorTooManyPinFailures() {
    throw new UnsupportedOperationException(decode(ENCODED_STRINGS[8], ENCODED_STRINGS[10], ENCODED_STRINGS[10]).intern());
  }

  @Override
  public void requestErrorNotAuthenticated() {
    // Not-authenticated escalates on repeat: the first call only sets the retry flag, and any
    // later call, seeing it already set, also routes to getUnauthorizedClient. The flag is set in
    // both cases.
    if (resourceHandler.isRetry()) {
      resourceHandler.getUnauthorizedClient();
    }
    resourceHandler.setRetry(true);
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    resourceHandler.getUnauthorizedClient();
  }

  @Override
  public void requestErrorInvalidScope() {
    resourceHandler.getScopeError();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    resourceHandler.getInvalidGrantType();
  }

  @Override
  public void requestErrorInvalidApplication() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  // Builds a string from the encoded table, starting after the given offset
  private static String decode(final byte offset, final byte length, final int seed) {
    // Produces size = 3*length+25 bytes as a running sum: the first byte is 78-3*seed and each
    // next one adds the table entry after the previous one, starting at offset+5. For example,
    // length 2 gives 31 bytes and reads 30 entries.
    int index = offset + 4;
    int value = 78 - 3 * seed;
    int position = -1;
    final int size = 3 * length + 25;
    final byte[] result = new byte[size];
    while (true) {
      position++;
      result[position] = (byte) value;
      index++;
      if (position == size - 1) {
        // The hibyte constructor with 0 turns each byte into a char equal to its unsigned value.
        return new String(result, 0);
      }
      value += ENCODED_STRINGS[index];
    }
  }
  
  /**
   * Targets the base URL with UserAgentRequestInterceptor and Retrofit's default converter.
   */
  public static RestAdapter getRestAdapter(final MirovelClientConfigModel config, final OkClient retrofitClient) {
    try {
      final UserAgentRequestInterceptor requestInterceptor = new UserAgentRequestInterceptor(config);

      return new RestAdapter.Builder() //
          .setClient(retrofitClient) //
          .setLogLevel(getLogLevel()) //
          .setRequestInterceptor(requestInterceptor) //
          .setEndpoint(config.getBaseUrl()).build();
    } catch (final Throwable throwable) {
      // sneakyThrow lets the checked Throwable from getLogLevel escape unchanged although this
      // method declares no throws clause; its RuntimeException return type only lets the call
      // follow throw.
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Same as getRestAdapter except that HeadersRequestInterceptor adds the request headers.
   */
  public static RestAdapter getDcrAdapter(final MirovelClientConfigModel config, final OkClient retrofitClient) {
    try {
      final HeadersRequestInterceptor requestInterceptor = new HeadersRequestInterceptor(config);

      return new RestAdapter.Builder() //
          .setClient(retrofitClient) //
          .setLogLevel(getLogLevel()) //
          .setRequestInterceptor(requestInterceptor) //
          .setEndpoint(config.getBaseUrl()).build();
    } catch (final Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Same as getRestAdapter plus a StringConverter, so response bodies go through that converter.
   */
  public static RestAdapter getJwksAdapter(final MirovelClientConfigModel config, final OkClient retrofitClient) {
    try {
      final UserAgentRequestInterceptor requestInterceptor = new UserAgentRequestInterceptor(config);

      return new RestAdapter.Builder() //
          .setClient(retrofitClient) //
          .setLogLevel(getLogLevel()) //
          .setRequestInterceptor(requestInterceptor) //
          .setEndpoint(config.getBaseUrl()) //
          .setConverter(new StringConverter()).build();
    } catch (final Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }
  
  /**
   * Returns an unbuilt builder aimed at the resource base URL, so callers can add settings before
   * build(); getLogLevel failures propagate as declared.
   */
  public static RestAdapter.Builder getResourceRestAdapterBuilder(final MirovelClientConfigModel config, final OkClient retrofitClient)
      throws Throwable {
    final UserAgentRequestInterceptor requestInterceptor = new UserAgentRequestInterceptor(config);

    return prepareRestAdapterBuilderWithCommonSettings(retrofitClient, requestInterceptor) //
        .setEndpoint(config.getResourceBaseUrl());
  }

  private static RestAdapter.Builder prepareRestAdapterBuilderWithCommonSettings(final OkClient retrofitClient,
      final UserAgentRequestInterceptor requestInterceptor) throws Throwable {
    return new RestAdapter.Builder() //
        .setClient(retrofitClient) //
        .setLogLevel(getLogLevel()) //
        .setRequestInterceptor(requestInterceptor);
  }

  /**
   * Loads a class by name, calls a static no-argument method to obtain an object, then calls a
   * boolean method on it; true gives FULL logging and false NONE.
   */
  private static RestAdapter.LogLevel getLogLevel() throws Throwable {
    final Object config;
    try {
      config = ReflectionHelper.loadClass("\u02c9").getMethod("\u02ca").invoke(null);
    } catch (final Throwable throwable) {
      // Rethrows the cause, so an InvocationTargetException surfaces the invoked method's own
      // exception.
      throw throwable.getCause();
    }
    final boolean debugLogging;
    try {
      debugLogging = (Boolean) ReflectionHelper.loadClass("\u02c9").getMethod("\u02bb").invoke(config);
    } catch (final Throwable throwable) {
      throw throwable.getCause();
    }
    return debugLogging ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
    throw (E) thrown;
  }
}
