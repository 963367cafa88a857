/*
 * Runs resource calls that need an access token. When no token is stored, performResourceAction
 * authorizes first and an authorization handler replays the subclass's performResourceActionImpl
 * on success; otherwise the impl runs at once. For an unauthorized failure reported by the parent
 * class, the response headers are scanned for one header and marker: a match sets the retry flag
 * and reauthorizes, and anything else gives the handler a generic error. GetProfileClient is one
 * concrete call that fetches the profile as a String with an extra header on each request.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.converter.Converter;

import unnamed.HeaderBuilder;

public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

  private static final byte[] ENCODED_STRINGS = {68, -27, 113, 85, 5, 5, 47, -15, -47, 6, 17, 8, -4, -1, 16, 11, 7, -14, 20,
      0, -3, 26, -6, 8, 10, 10, -16, 10, 9, 11, -4};
  private static int encodingSeed = 142;

  public static class GetProfileClient extends ResourceHelperAbstract<String> {

    private static final byte[] HEADER_STRINGS = {73, 95, 49, 110, 44, -1, 6, -15, 9, 6, -71, 71, 5, -9, -11, 15, 0, -4, -3,
        -6, -2, 19, -11, 6, -1, -63, 59, 9, -4, -1};
    private static int headerEncodingSeed = 198;

    private static final boolean RESPONSE_AS_STRING = true;
    /**
     * Adds one header to every request from this client; name and value are rebuilt from
     * HEADER_STRINGS and interned on each request.
     */
    private static RequestInterceptor contentTypeInterceptor = new RequestInterceptor() {
      @Override
      public final void intercept(final RequestFacade request) {
        final String name = decodeHeader(HEADER_STRINGS[16], HEADER_STRINGS[16], (byte) -HEADER_STRINGS[5]).intern();
        request.addHeader(name, decodeHeader((byte) -HEADER_STRINGS[5], (byte) -HEADER_STRINGS[5], HEADER_STRINGS[16]).intern());
      }
    };

    public GetProfileClient(final MirovelClient mirovelClient) throws Throwable {
      // true asks the parent for String responses, matching the Callback<String> used below.
      super(mirovelClient, RESPONSE_AS_STRING, contentTypeInterceptor);
    }

    @Override
    protected void performResourceActionImpl(final MirovelResourceHandler<String> resourceHandler, final String[] scopes, final String... params) {
      // The access token is read when the call is made. Failures go to the shared handleFailure
      // with the original scopes and params, so a retry can repeat the same call.
      restAdapter.create(ProfileApi.class).getProfile(getAuthenticationHeader(), new Callback<String>() {
        @Override
        public void success(final String profile, final Response response) {
          resourceHandler.resourceCallSuccess(profile);
        }

        @Override
        public void failure(final RetrofitError error) {
          handleFailure(error, resourceHandler, scopes, params);
        }
      });
    }

    interface ProfileApi {

      @GET("/profile")
      void getProfile(@retrofit.http.Header("Authorization") String authorization, Callback<String> callback);
    }

    // Builds a header string from the encoded table
    private static String decodeHeader(final int offset, final short length, final short seed) {
      // Builds 4*length+12 bytes as a running sum that starts at 97-30*seed and reads
      // HEADER_STRINGS from offset*11+4 onward. For example, length 1 and offset 0 give 16 bytes
      // and read entries 4 through 18.
      int value = 97 - seed * 30;
      final int lastIndex = 4 * length + 12 - 1;
      int index = offset * 11 + 4;
      final byte[] result = new byte[lastIndex + 1];
      int position = 0;
      while (true) {
        result[position] = (byte) value;
        if (position++ == lastIndex) {
          return new String(result, 0);
        }
        value += HEADER_STRINGS[index];
        index++;
      }
    }
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient) throws Throwable {
    super(mirovelClient);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseAsString) throws Throwable {
    super(mirovelClient, responseAsString);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final boolean responseAsString, final RequestInterceptor requestInterceptor)
      throws Throwable {
    super(mirovelClient, responseAsString, requestInterceptor);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter) throws Throwable {
    super(mirovelClient, converter);
  }

  public ResourceHelperAbstract(final MirovelClient mirovelClient, final Converter converter, final RequestInterceptor requestInterceptor)
      throws Throwable {
    super(mirovelClient,converter,requestInterceptor);
  }

  /**
   * performResourceAction calls the impl directly only when getAccessToken returned non-null, and
   * the replay runs only after authorization succeeds.
   */
  protected String getAuthenticationHeader() {
    return new HeaderBuilder().withThird(ServiceLocator.getTokenManager().getAccessToken()).label();
  }

  @Override
  void handleUnauthorized(final RetrofitError retrofitError, final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
    // Arguments are passed on in params-then-scopes order, matching the private overload's
    // parameter order.
    final List<Header> headers = retrofitError.getResponse().getHeaders();
    handleUnauthorized(headers, resourceHandler, params, scopes);
  }

  @Override
  void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
    resourceHandler.resourceCallBadRequest();
  }

  private void handleUnauthorized(final List<Header> headers, final MirovelResourceHandler<T> resourceHandler, final String[] params,
                                  final String[] scopes) {
    for (final Header header : headers) {
      // Only a header with the matching name (header names are case-insensitive) whose value contains the marker causes
      // reauthorization. The first match wins and the loop stops there.
      if (decode(ENCODED_STRINGS[19], ENCODED_STRINGS[13], (byte) -ENCODED_STRINGS[13]).intern().equalsIgnoreCase(header.getName())
          && header.getValue().contains(decode(-ENCODED_STRINGS[13], -ENCODED_STRINGS[17], ENCODED_STRINGS[19]).intern())) {
        // The flag is set before reauthorize so that it is already true when the authorization
        // handler replays the call.
        resourceHandler.setRetry(true);
        mirovelClient.reauthorize(scopes, getAuthorizationHandler(resourceHandler, params, scopes));
        return;
      }
    }
    // Reached when no header matched, including when the response carried no headers.
    resourceHandler.resourceCallError();
  }

  @Override
  public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
    // With no stored token the action is deferred: authorize runs first, and the handler from
    // getAuthorizationHandler replays performResourceActionImpl on success.
    if (ServiceLocator.getTokenManager().getAccessToken() == null) {
      mirovelClient.authorize(scopes, getAuthorizationHandler(resourceHandler, params, scopes));
      return;
    }

    performResourceActionImpl(resourceHandler, scopes, params);
  }

  MirovelAuthorizationHandler getAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler, final String[] params, final String[] scopes) {
    // Only authorizationSuccess is overridden; every other outcome keeps
    // ResourceAuthorizationHandler's behaviour for the wrapped resourceHandler.
    return new ResourceAuthorizationHandler<MirovelResourceHandler<T>>(resourceHandler) {
      @Override
      public void authorizationSuccess() {
        performResourceActionImpl(resourceHandler, scopes, params);
      }
    };
  }

  // Builds a string from the encoded table, starting after the given index
  private static String decode(final int length, int index, final byte seed) {
    // Builds 16-3*length bytes. The first byte is 105-18*seed, and each next one is the previous
    // value minus the table entry after the last one read, plus 5, reading from index+5 onward.
    // For example, length 2 gives 10 bytes from 9 entries; a length above 5 makes the size
    // negative and throws NegativeArraySizeException.
    index += 4;
    int value = 105 - seed * 18;
    int position = 0;
    final int size = 16 - 3 * length;
    final byte[] result = new byte[size];
    while (true) {
      result[position++] = (byte) value;
      index++;
      if (position == size) {
        // The hibyte constructor with 0 maps each byte to a char equal to its unsigned value.
        return new String(result, 0);
      }
      value = value - ENCODED_STRINGS[index] + 5;
    }
  }
}
