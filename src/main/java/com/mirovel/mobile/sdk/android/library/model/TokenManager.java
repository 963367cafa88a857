/*
 * Keeps a user token and a client token in memory and obtains or revokes them through the Retrofit
 * interface TokenApi, reporting each outcome to the caller's handler. A user token comes from a
 * code exchange in authenticate or from refreshToken; a client token comes from
 * authenticateClient. storeData moves the refresh token into a PIN-protected SecretStore, and
 * readData, wrapped in RefreshTokenReadHandler, puts it back in memory; that must happen before
 * refreshToken, which reads only memory. Each 400 answer whose error code matches the
 * invalid-grant string raises a stored PIN failure counter, and reaching the configured limit
 * clears all tokens. Error codes, storage keys, the log tag and grant values are strings rebuilt
 * at run time by decode.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.nimbusds.jose.JOSEObject;
import com.mirovel.mobile.sdk.android.library.MirovelClient.LogoutRevocationHandler;
import com.mirovel.mobile.sdk.android.library.MirovelClient.DisconnectRevocationHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationFlowController.CodeExchangeCallback;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationFlowController.PinTokenCallback;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestCallback;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.RegisteredClient;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeGrant;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestCallback;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.CryptoUtils;
import unnamed.HeaderBuilder;
import unnamed.ClientStorage;
import unnamed.ClientProvider;
import unnamed.SecretStore;

public final class TokenManager {

  /**
   * Source table for decode; every string this class compares, stores under or logs with is
   * derived from it.
   */
  private static final byte[] DATA = { 22, -15, -88, -93, 4, 12, 1, 1, -2, 8, 28, -22, -2, 48, -48, 3, 18, -5, 0, -1, 4, -2, -5, 24, -8, 6, 8, 8, -16, 16, -9, -1, 19, -11, 2, -2,
      -5, 24, -8, 6, 8, 8, -17, 19, -9, 2, 14, 10, -2, 1, 8, 3, 4, 0, 1, 18, 4, 8, -5, -8, 20, -10, -3, 24, -18, -2, 12, 14, 10, 16, -17, 4, 15, -4, 0, 12, -14, 24, 4, 8, -1, -6, 6, 7, -6,
      -3, 17, -49, 4, 15, 30, -31, 14, 2, -4, -2, -5, 24, -8, 6, 8, 8, -5, -8, 20, -10, -3, -14, 11, 3, -9, 16, 2, -9, 16, -11, 14, 12, -18, 8, 7, 9, -6, -6, 6, 7, -6, -3, 24, -1, -12, 16,
      4, 2, -6, -3, 14, 11, -8, -4, 10, -2, 48, -48, 3, 18, -5, 0, -1, 4 };

  private final JwsValidator tokenValidator;
  private final MirovelClientConfigModel config;
  private final TokenApi api;
  private final Context context;
  /**
   * Key-value store whose name is rebuilt by decode; here it holds only the PIN failure counter.
   */
  private final ClientStorage storage;

  /**
   * Package-private so RefreshTokenReadHandler can put a refresh token read from the secure store
   * back into it.
   */
  TokenResponse accessToken;
  private TokenResponse clientToken;
  /**
   * Parsed id token from the last code exchange; authenticate passes it to
   * tokenValidator.storeJoseObject.
   */
  private JOSEObject idToken;

  public final boolean hasAccessToken() {
    return accessToken != null && accessToken.getAccessToken() != null;
  }

  public final boolean hasRefreshToken() {
    // && binds tighter than ||, so this is true with a refresh token in memory, or with anything
    // held in the secure store even after the in-memory one has been dropped.
    return accessToken != null && accessToken.getRefreshToken() != null || hasStoredData();
  }

  public final String getAccessToken() {
    return accessToken != null ? accessToken.getAccessToken() : null;
  }

  public final String getClientAccessToken() {
    return clientToken != null ? clientToken.getAccessToken() : null;
  }

  public TokenManager(final MirovelClientConfigModel config, final JwsValidator tokenValidator, final Context context) {
    this.config = config;
    this.tokenValidator = tokenValidator;
    this.context = context;
    // The Retrofit adapter is built from the config and the shared client, and the API proxy is
    // created once per manager.
    api = ResourceRequestCallback.getRestAdapter(config, ClientProvider.getClient()).create(TokenApi.class);
    storage = new ClientStorage(context, decode((byte) 13, (short) DATA[19], DATA[25]));
  }

  public final void authenticate(final AuthorizationCodeGrant info, RegisteredClient credentials, final CodeExchangeCallback requestHandler) {
    // The Authorization header is built from the registered client's identifier and secret; every
    // request in this class builds it the same way.
    final String authorization = new HeaderBuilder().withFirst(credentials.getIdentifier()).withSecond(credentials.getSecret()).encode();

    // Uses the four-argument requestToken overload, which sends code and redirect_uri.
    api.requestToken(authorization, info.getGrantType(), info.getCode(), info.getRedirectUri(), new Callback<TokenResponse>() {

      @Override
      public final void success(TokenResponse accessToken, Response response) {
        TokenManager.this.accessToken = accessToken;
        // With an id token, success is not reported here; the handler is passed to the validator's
        // callback instead. The handler must also implement RequestCallback, or the cast throws.
        if (TokenManager.this.accessToken.getIdToken() != null) {
          idToken = tokenValidator.parseJws(TokenManager.this.accessToken.getIdToken(), new TokenValidatorTokenApiCallback(TokenManager.this,
              (RequestCallback) requestHandler));

          tokenValidator.storeJoseObject(idToken);
        } else {
          ((RequestCallback) requestHandler).requestSuccess();
        }
      }

      @Override
      public final void failure(RetrofitError error) {
        RequestCallback requestHandler1 = (RequestCallback) requestHandler;
        // A null error or one without an HTTP response, such as a network failure, ends in the
        // generic requestError.
        if ((error != null) && (error.getResponse() != null)) {
          final int errorCode = error.getResponse().getStatus();
          switch (errorCode) {
            case 400:
              final ErrorResponse tokenError = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
              // A 400 whose body can't be read as ErrorResponse leaves the switch through break
              // and also ends in requestError.
              if (tokenError != null) {
                if (decode(DATA[47], (short) DATA[29], DATA[5]).equals(tokenError.getError())) {
                  requestHandler1.requestErrorInvalidRequest();
                  return;
                } else if (decode(DATA[9], (short) (DATA[9] | 82), DATA[5]).equals(tokenError.getError())) {
                  // Example with a limit of 3: a stored count of 1 becomes 2, 2 < 3, and the
                  // handler is told 3 - 2 = 1 attempt remains. A stored count of 2 becomes 3, so
                  // tokens are cleared and the limit error is reported.
                  if (registerPinFailure()) {
                    requestHandler1.requestErrorInvalidGrant(config.getMaxPinFailures() - storage.getInt(decode(DATA[25], (short) (DATA[25] | 0x81), (byte) -DATA[17]), 0));
                  } else {
                    clearTokens();
                    requestHandler1.requestErrorTooManyPinFailures();
                  }
                  return;
                } else if (decode(DATA[46], (short) (DATA[46] | 0x31), DATA[18]).equals(tokenError.getError())) {
                  requestHandler1.requestErrorUnauthorizedClient();
                  return;
                } else if (decode(DATA[9], (short) DATA[90], DATA[5]).equals(tokenError.getError())) {
                  requestHandler1.requestErrorInvalidScope();
                  return;
                } else if (decode(DATA[86], (short) 42, DATA[18]).equals(tokenError.getError())) {
                  requestHandler1.requestErrorInvalidGrantType();
                  return;
                } else {
                  requestHandler1.requestError();
                  return;
                }
              }

              break;
            // Any status other than 400 or 401 falls through to requestError below.
            case 401:
              requestHandler1.requestErrorNotAuthenticated();
              return;
          }

          requestHandler1.requestError();
        } else {
          requestHandler1.requestError();
        }
      }
    });
  }

  public final void refreshToken(RegisteredClient credentials, final String grantType, final PinTokenCallback result) {
    final String authorization = new HeaderBuilder().withFirst(credentials.getIdentifier()).withSecond(credentials.getSecret()).encode();

    // Sends the refresh token held in memory, so accessToken must be non-null here; after
    // storeData it must first be restored through readData with RefreshTokenReadHandler.
    api.requestToken(authorization, grantType, accessToken.getRefreshToken(), new Callback<TokenResponse>() {

      @Override
      public final void success(TokenResponse accessToken, Response response) {
        // A working refresh token proves the PIN was right, so the failure counter is reset on the
        // manager from ServiceLocator.
        ServiceLocator.getTokenManager().resetPinFailures();

        TokenManager.this.accessToken = accessToken;

        ((RequestCallback) result).requestSuccess();
      }

      @Override
      public final void failure(RetrofitError error) {
        // Dropped before mapping the error, so hasAccessToken is false afterwards and
        // hasRefreshToken relies on the secure store alone.
        TokenManager.this.accessToken = null;
        RequestCallback requestHandler = (RequestCallback) result;
        if ((error != null) && (error.getResponse() != null)) {
          final int errorCode = error.getResponse().getStatus();
          switch (errorCode) {
            case 400:
              final ErrorResponse tokenError = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
              if (tokenError != null) {
                if (decode(DATA[47], (short) DATA[29], DATA[5]).equals(tokenError.getError())) {
                  requestHandler.requestErrorInvalidRequest();
                  return;
                } else if (decode(DATA[9], (short) (DATA[9] | 82), DATA[5]).equals(tokenError.getError())) {
                  // Same PIN counting as in authenticate; running out also removes the secure
                  // store entry through clearTokens.
                  if (registerPinFailure()) {
                    requestHandler.requestErrorInvalidGrant(config.getMaxPinFailures() - storage.getInt(decode(DATA[25], (short) (DATA[25] | 0x81), (byte) -DATA[17]), 0));
                  } else {
                    clearTokens();
                    requestHandler.requestErrorTooManyPinFailures();
                  }
                  return;
                } else if (decode(DATA[46], (short) (DATA[46] | 0x31), DATA[18]).equals(tokenError.getError())) {
                  requestHandler.requestErrorUnauthorizedClient();
                  return;
                } else if (decode(DATA[9], (short) DATA[90], DATA[5]).equals(tokenError.getError())) {
                  requestHandler.requestErrorInvalidScope();
                  return;
                } else if (decode(DATA[86], (short) 42, DATA[18]).equals(tokenError.getError())) {
                  requestHandler.requestErrorInvalidGrantType();
                  return;
                } else {
                  requestHandler.requestError();
                  return;
                }
              }

              break;
            case 401:
              requestHandler.requestErrorNotAuthenticated();
              return;
          }

          requestHandler.requestError();
        } else {
          requestHandler.requestError();
        }
      }
    });
  }

  public final void revokeClientTokens(RegisteredClient credentials, final DisconnectRevocationHandler requestHandler) {
    // Local state is dropped before the request is sent: user tokens, the secure store entry, the
    // PIN counter and the client token.
    clearTokens();
    clientToken = null;

    final String authorization = new HeaderBuilder().withFirst(credentials.getIdentifier()).withSecond(credentials.getSecret()).encode();
    api.requestRevokeClientTokens(authorization, decode(DATA[18], (short) (DATA[18] | 0x66), DATA[86]), new Callback<Response>() {
      // The handler receives requestSuccess on both outcomes, so the caller never sees a
      // server-side failure of this call.
      @Override
      public final void success(Response result, Response response) {
        ((RevocationHandler) requestHandler).requestSuccess();
      }

      @Override
      public final void failure(RetrofitError error) {
        ((RevocationHandler) requestHandler).requestSuccess();
      }
    });
  }

  public final void revokeToken(RegisteredClient credentials, String tokenTypeHint, final LogoutRevocationHandler requestHandler) {
    // The access token string is captured first because the in-memory response is rebuilt without
    // it just below.
    String token = accessToken != null ? accessToken.getAccessToken() : null;
    if (accessToken != null) {
      accessToken = new TokenResponse(
          accessToken.getTokenType(),
          null, // drop the access token
          (!decode(DATA[9], (short) (DATA[9] | 0x62), DATA[15]).equals(tokenTypeHint) ? accessToken.getRefreshToken() : null), // the refresh token
                                                                                                                                 // depends on the hint
          accessToken.getExpiresIn(),
          null); // drop the id token
    }

    // The refresh token is then dropped from memory whatever the hint was; the secure store entry
    // is left as it is, so hasRefreshToken may still return true.
    removeRefreshToken();
    clientToken = null;

    // The payload encryption session from ServiceLocator is reset together with the tokens.
    ServiceLocator.getPayloadEncryptionSession().reset();

    final String authorization = new HeaderBuilder().withFirst(credentials.getIdentifier()).withSecond(credentials.getSecret()).encode();
    // Sends the captured token, which is null when no access token was held.
    api.requestRevoke(authorization, token, tokenTypeHint, new Callback<Response>() {
      @Override
      public final void success(Response result, Response response) {
        ((RevocationHandler) requestHandler).requestSuccess();
      }

      @Override
      public final void failure(RetrofitError error) {
        ((RevocationHandler) requestHandler).requestError();
      }
    });
  }

  private void removeRefreshToken() {
    // Nothing to strip without a response; the rebuild below would throw on null.
    if (accessToken == null) {
      return;
    }

    // TokenResponse is rebuilt rather than changed, keeping every other field.
    accessToken = new TokenResponse(
        accessToken.getTokenType(),
        accessToken.getAccessToken(), // keep the access token
        null, // but not the refresh token
        accessToken.getExpiresIn(),
        accessToken.getIdToken());
  }

  final void removeIdToken() {
    // Expects accessToken to be non-null; unlike removeRefreshToken it has no guard.
    accessToken = new TokenResponse(accessToken.getTokenType(), accessToken.getAccessToken(), accessToken.getRefreshToken(), accessToken.getExpiresIn(), null);
  }

  final void clearTokens() {
    accessToken = null;

    // Removes the PIN-protected entry; the counter reset runs only if the removal succeeds, and a
    // failure is only logged.
    SecretStore keychain = new SecretStore(context);

    try {
      keychain.remove();
      resetPinFailures();
    } catch (Exception e) {
      Log.e(decode((byte) -DATA[17], (short) 81, (short) 38), e.getMessage(), e);
    }
  }

  public final void storeData(char[] pin, StorageHandler storageCallback) {
    try {
      final SecretStore secureStore = new SecretStore(context);
      // Writes the refresh token under the PIN; accessToken must be non-null. If the write throws,
      // the steps below are skipped, so the token stays in memory, the PIN array is not passed to
      // CryptoUtils.clear and storageError is reported.
      secureStore.write(pin, accessToken.getRefreshToken());

      // After a successful write the refresh token lives only in the secure store until readData
      // brings it back.
      removeRefreshToken();
      CryptoUtils.clear(pin);
      resetPinFailures();

      storageCallback.storageSuccess();
    } catch (Exception e) {
      Log.e(decode((byte) -DATA[17], (short) 81, (short) 38), e.getMessage(), e);

      storageCallback.storageError();
    }
  }

  public final void readData(char[] pin, ReadDataHandler readCallback) {
    try {
      final SecretStore secureStore = new SecretStore(context);
      // Reading alone does not touch accessToken; wrap the handler in RefreshTokenReadHandler to
      // restore the refresh token in memory.
      readCallback.readSuccess(secureStore.read(pin));
    } catch (Exception e) {
      readCallback.readException(e);
    }
  }

  public final boolean hasStoredData() {
    try {
      // Any exception while checking is logged and treated as no stored data.
      return new SecretStore(context).contains();
    } catch (Exception e) {
      Log.e(decode((byte) -DATA[17], (short) 81, (short) 38), e.getMessage(), e);
      return false;
    }
  }

  private boolean registerPinFailure() {
    // Reads the current count, defaulting to 0, and adds one for this failure.
    int failures = storage.getInt(decode(DATA[25], (short) (DATA[25] | 0x81), (byte) -DATA[17]), 0) + 1;
    try {
      storage.put(decode(DATA[25], (short) (DATA[25] | 0x81), (byte) -DATA[17]), failures);
    } catch (Exception e) {
      Log.e(decode((byte) -DATA[17], (short) 81, (short) 38), e.getMessage(), e);
      // If the count can't be saved, the failure counts as over the limit, so callers clear the
      // tokens.
      return false;
    }
    // True while attempts remain; with a limit of 3 the third consecutive failure returns false.
    return failures < config.getMaxPinFailures();
  }

  public final void resetPinFailures() {
    try {
      // Writing 0 rather than deleting the key keeps later reads at a defined value; errors are
      // only logged.
      storage.put(decode(DATA[25], (short) (DATA[25] | 0x81), (byte) -DATA[17]), 0);
    } catch (Exception e) {
      Log.e(decode((byte) -DATA[17], (short) 81, (short) 38), e.getMessage(), e);
    }
  }

  public final void authenticateClient(String[] scopes, final RequestCallback credentialsHandler) {
    // The grant type sent with the scopes is a string rebuilt by decode.
    final String grant = decode((byte) 13, (short) 118, DATA[16]);

    final String[] allScopes = scopes;
    final RequestCallback handler = credentialsHandler;

    // A registered client is validated first and the token is requested only on success; an
    // unregistered client goes straight to the request with whatever getRegisteredClient returns.
    if (ServiceLocator.getClientRegistrar().isRegistered()) {
      ServiceLocator.getClientRegistrar().validateClient(new TokenRequestValidationHandler() {

        @Override
        public final void requestSuccess() {
          requestClientToken(grant, allScopes, handler);
        }

        @Override
        public final void requestErrorNotAuthenticated() {
          handler.requestErrorNotAuthenticated();
        }

        @Override
        public final void requestErrorInvalidRequest() {
          handler.requestErrorInvalidRequest();
        }

        @Override
        public final void requestError() {
          handler.requestError();
        }
      });
    } else {
      requestClientToken(grant, allScopes, handler);
    }
  }

  private void requestClientToken(final String grantType, String[] scopes, final RequestCallback credentialsHandler) {
    // Credentials come from the registrar, not from the caller as in the other requests.
    RegisteredClient credentials = ServiceLocator.getClientRegistrar().getRegisteredClient();
    final String authorization = new HeaderBuilder().withFirst(credentials.getIdentifier()).withSecond(credentials.getSecret()).encode();
    // The scope array is joined into the single form field by PinValidator.joinScopes.
    final String scope = PinValidator.joinScopes(scopes);
    api.requestClientToken(authorization, grantType, scope, new Callback<TokenResponse>() {
      @Override
      public void success(TokenResponse accessToken, Response response) {
        // Only the client token is replaced; the user's accessToken is left alone.
        clientToken = accessToken;
        credentialsHandler.requestSuccess();
      }

      @Override
      public void failure(RetrofitError error) {
        if ((error != null) && (error.getResponse() != null)) {
          final int errorCode = error.getResponse().getStatus();
          switch (errorCode) {
            case 400:
              final ErrorResponse tokenError = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
              if (tokenError != null) {
                if (decode(DATA[47], (short) DATA[29], DATA[5]).equals(tokenError.getError())) {
                  credentialsHandler.requestErrorInvalidRequest();
                  return;
                } else if (decode(DATA[9], (short) (DATA[9] | 82), DATA[5]).equals(tokenError.getError())) {
                  // The invalid-grant answer here also raises the PIN failure counter and can
                  // clear the user's tokens.
                  if (registerPinFailure()) {
                    credentialsHandler.requestErrorInvalidGrant(config.getMaxPinFailures() - storage.getInt(decode(DATA[25], (short) (DATA[25] | 0x81), (byte) -DATA[17]), 0));
                  } else {
                    clearTokens();
                    credentialsHandler.requestErrorTooManyPinFailures();
                  }
                  return;
                } else if (decode(DATA[46], (short) (DATA[46] | 0x31), DATA[18]).equals(tokenError.getError())) {
                  credentialsHandler.requestErrorUnauthorizedClient();
                  return;
                } else if (decode(DATA[9], (short) DATA[90], DATA[5]).equals(tokenError.getError())) {
                  credentialsHandler.requestErrorInvalidScope();
                  return;
                } else if (decode(DATA[86], (short) 42, DATA[18]).equals(tokenError.getError())) {
                  credentialsHandler.requestErrorInvalidGrantType();
                  return;
                } else {
                  credentialsHandler.requestError();
                  return;
                }
              }

              break;
            case 401:
              credentialsHandler.requestErrorNotAuthenticated();
              return;
          }

          credentialsHandler.requestError();
        } else {
          credentialsHandler.requestError();
        }
      }
    });
  }

  /**
   * Retrofit 1 form-encoded POSTs with asynchronous callbacks; the two requestToken overloads
   * differ by their fields, code with redirect_uri versus refresh_token.
   */
  static interface TokenApi {

    @FormUrlEncoded
    @POST("/oauth/token")
    void requestToken(
        @Header("Authorization") String authorization,
        @Field("grant_type") String grantType,
        @Field("code") String authorizationCode,
        @Field("redirect_uri") String redirectUri,
        retrofit.Callback<TokenResponse> callback);

    @FormUrlEncoded
    @POST("/oauth/token")
    void requestToken(
        @Header("Authorization") String authorization,
        @Field("grant_type") String grantType,
        @Field("refresh_token") String refreshToken,
        Callback<TokenResponse> callback);

    @FormUrlEncoded
    @POST("/oauth/token")
    void requestClientToken(
        @Header("Authorization") String authorization,
        @Field("grant_type") String grantType,
        @Field("scope") String scopes,
        Callback<TokenResponse> callback);

    @FormUrlEncoded
    @POST("/oauth/revoke")
    void requestRevoke(
        @Header("Authorization") String authorization,
        @Field("token") String token,
        @Field("token_type_hint") String tokenTypeHint,
        Callback<Response> callback);

    @FormUrlEncoded
    @POST("/oauth/revoke/client")
    void requestRevokeClientTokens(
        @Header("Authorization") String authorization,
        @Field("dummy") String dummy,
        Callback<Response> callback);
  }

  // Builds a string by walking the DATA table from the given offset.
  private static String decode(
      short length,
      short offset, short seed) {
    // The string is always five characters longer than the length argument; a length of 13 gives
    // 18 characters.
    short arrayLen = (short) (length + 5);

    // The loop advances index before each read, so values come from DATA starting at offset + 5;
    // offset + length + 8 must stay inside the table.
    int index = offset + 4;
    byte[] buff = new byte[arrayLen];

    int count = 0;
    short result = (short) ((arrayLen - 1));
    // The first character depends only on seed; each later one is the previous value minus the
    // next table entry plus 3.
    int cnst2 = (char) (117 - seed);

    for (;;) {
      buff[count] = (byte) (cnst2);
      if (count == result)
        break;
      ++index;
      ++count;

      cnst2 = (cnst2 - DATA[index] + 3);
    }

    // The deprecated String(byte[], int) constructor sets the high byte of each char to 0, so
    // every char holds only its byte; interning lets equal results share one instance.
    return new String(buff, 0).intern();
  }

  /**
   * A refresh token read from the secure store under a PIN is held in memory again, so the next
   * refresh or store can use it; the outcome is then handed on.
   */
  static final class RefreshTokenReadHandler implements ReadDataHandler {

    final TokenManager manager;
    final ReadDataHandler callback;

    RefreshTokenReadHandler(final TokenManager manager, final ReadDataHandler callback) {
      this.manager = manager;
      this.callback = callback;
    }

    @Override
    public void readSuccess(final String refreshToken) {
      // With no response in memory a new one holds only the refresh token; otherwise every other
      // field is kept.
      final TokenResponse token = manager.accessToken;
      manager.accessToken = token == null ? new TokenResponse(null, null, refreshToken, null, null)
          : new TokenResponse(token.getTokenType(), token.getAccessToken(), refreshToken, token.getExpiresIn(), token.getIdToken());
      // The caller's handler is notified only after accessToken is updated, so it can call
      // refreshToken at once.
      callback.readSuccess(refreshToken);
    }

    @Override
    public void readException(final Exception exception) {
      callback.readException(exception);
    }
  }
}
