/*
 * Runs mobile enrollment against a REST service in three steps: init, public key exchange and
 * acknowledge. Each request carries an Authorization header built from the registered client's
 * identifier and secret. Each step's success callback starts the next, and failures are routed
 * through parseEnrollmentError and handleEnrollmentError to the handler. If the authorizer is
 * unavailable, or init fails with an invalid token, authorization runs first and enroll starts
 * over. Local storage keeps the server public key and the generated key pair, a second store keeps
 * the flag read by isEnrolled, and decode and decodeHandshake derive the storage names and keys
 * from byte tables.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.RegisteredClient;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentErrorCode;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentResponse;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestCallback;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.HeaderBuilder;
import unnamed.ClientStorage;
import unnamed.ClientProvider;
import unnamed.PgpKeyGenerator;
import unnamed.PgpKeyPair;

public final class EnrollmentManager {
  private static int HANDSHAKE_SEED = 134;

  /**
   * Read by decode as a run of deltas starting at offset + 4; single entries (4, 23, 32, 50, 57,
   * 84, 98, 101) also supply decode arguments throughout the class.
   */
  static final byte[] ENCODED = new byte[]{
      102, 83, -104, -86, 17, -10, -1, 20, -10, 22, -14, -2, 22, -7, 6, 9, 7, -9, 9, -17, 2,
      21, -27, 23, 9, -17, -3, 25, 8, 2, -6, -3, 14, -8, -2, -6, 6, 7, -6, -3, 24, -9, 9,
      -17, 29, -14, 18, -5, -6, -10, 13, -11, 6, 9, 8, 4, 12, 1, 1, -2, 8, 37, 7, -7, 11,
      -38, -1, 6, 6, 3, 2, 11, -6, -3, -7, 23, -14, -2, 5, 14, 12, 1, -17, 4, 15, 6, -6, -3,
      14, 9, 5, -16, 14, -3, 4, 18, -3, -6, 16, 2, -7, 10, 4, 4, 12, 1, 1, -2, 8, 28, 12, -6,
      8, -23, -17, 9
  };

  /**
   * Delta table for decodeHandshake; entries 14 and 16 also supply that method's arguments in
   * enroll.
   */
  private static final byte[] HANDSHAKE_BYTES = new byte[]{
      51, -38, 121, -121, -11, 16, 7, -14, 16, -16, 20, 8, -16, 13, 0, -3, -1, 15, -3, 23, 12,
      0, -1, 12, 9, -18, 15, -3, 23, -23, 20, -12, 11, 12
  };
  /**
   * Masked with 0x7e to seed the key of the enrolled flag, both when it is written and in
   * isEnrolled.
   */
  static int SEED = 168;

  /**
   * Checked at the start of enroll and used to authorize, after which enroll is called again.
   */
  final AuthorizationFlowController authorizer;

  /**
   * Built once in the constructor; every call on it is asynchronous and answers through a
   * Callback.
   */
  final EnrollmentApi enrollmentApi;

  /**
   * Queried afresh before each request so each Authorization header uses the current identifier
   * and secret.
   */
  final ClientRegistrar profileProvider;

  /**
   * Needed to open each ClientStorage, both inside the callbacks and in the load methods.
   */
  final Context context;

  /**
   * Supplies the access token sent in the init request.
   */
  private final TokenManager tokenProvider;

  public EnrollmentManager(final MirovelClientConfigModel configModel, final ClientRegistrar profileProvider, final TokenManager tokenProvider,
                           final AuthorizationFlowController authorizer, final Context context) {
    this.profileProvider = profileProvider;
    this.tokenProvider = tokenProvider;
    this.authorizer = authorizer;
    this.context = context;

    // The adapter combines the config with the shared client from ClientProvider, and create
    // returns a proxy implementing EnrollmentApi's annotated methods.
    enrollmentApi = ResourceRequestCallback.getRestAdapter(configModel, ClientProvider.getClient())
                         .create(EnrollmentApi.class);
  }

  /**
   * Initiate enrollment process
   */
  public final void enroll(final String pushToken, final String[] scopes, final MirovelMobileAuthEnrollmentHandler enrollmentHandler, final AuthorizationInitHandler initAuthorizationHandler) {
    // When unavailable, the else branch authorizes first and calls enroll again on success.
    if (authorizer.isAvailable()) {
      final String accessTokenValue = tokenProvider.getAccessToken();
      final String pushTokenValue = pushToken;

      // Authorization header for the enrollment endpoints
      final RegisteredClient profile = profileProvider.getRegisteredClient();
      final String header = new HeaderBuilder().withFirst(profile.getIdentifier()).withSecond(profile.getSecret()).encode();

      // Derived from a table entry; it and its OR with 0x2d are the decode arguments for the
      // platform form field.
      final byte platformSeed = (byte) (ENCODED[57] - 1);

      // Step one; the remaining steps only ever start from this call's success callback, so they
      // run strictly in order.
      enrollmentApi.initEnrollment(
                       header,
                       accessTokenValue,
                       pushTokenValue,
                       decode(platformSeed, (byte) (platformSeed | 0x2d), ENCODED[23]),
                       new Callback<EnrollmentResponse>() {
                         @Override
                         public final void success(final EnrollmentResponse encryptionHandshake, final Response response) {
                           final MirovelMobileAuthEnrollmentHandler handler = enrollmentHandler;
                           final EnrollmentResponse handshake = encryptionHandshake;

                           // Authorization header for the enrollment endpoints
                           final RegisteredClient profile = profileProvider.getRegisteredClient();
                           final String header = new HeaderBuilder().withFirst(profile.getIdentifier()).withSecond(profile.getSecret()).encode();

                           // Create the app key pair
                           final PgpKeyPair keyPair = PgpKeyGenerator.generate(decode(ENCODED[4], ENCODED[98], ENCODED[32]), profile.getSecret().toCharArray());
                           // URL-safe, unwrapped Base64; loadStoredBytes decodes with the same
                           // flags.
                           final String appPublicKey = Base64.encodeToString(keyPair.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP);

                           // Step two pairs the identifier returned by init with the app public
                           // key.
                           enrollmentApi.requestPublicKey(
                               header,
                               handshake.getIdentifier(),
                               appPublicKey,
                               new Callback<EnrollmentResponse>() {
                                 @Override
                                 public final void success(final EnrollmentResponse publicKey, final Response response) {
                                   // Store the server public key and the app key pair
                                   final ClientStorage keyStorage = new ClientStorage(context, decode((byte) 46, (short) 99, ENCODED[98]));
                                   // The two entry keys come from decodeHandshake with its
                                   // arguments in opposite order, which gives keys of 17 and 15
                                   // bytes.
                                   keyStorage.put(decodeHandshake(HANDSHAKE_BYTES[14], (byte) -HANDSHAKE_BYTES[16], (byte) -HANDSHAKE_BYTES[16]).
                                       intern(), publicKey.getPublicKey());
                                   // The whole key pair is stored as Gson JSON; loadKeyPair reads
                                   // a PgpKeyPair back through the storage's typed get.
                                   keyStorage.put(decodeHandshake((byte) -HANDSHAKE_BYTES[16], HANDSHAKE_BYTES[14], HANDSHAKE_BYTES[14]).
                                       intern(), new Gson().toJson(keyPair));

                                   // Authorization header for the enrollment endpoints
                                   final RegisteredClient profile2 = profileProvider.getRegisteredClient();
                                   final String header2 = new HeaderBuilder().withFirst(profile2.getIdentifier()).withSecond(profile2.getSecret()).encode();

                                   // Step three sends the same init identifier to confirm the
                                   // exchange.
                                   enrollmentApi.acknowledgeEnrollment(
                                       header2,
                                       handshake.getIdentifier(),
                                       new Callback<Response>() {
                                         @Override
                                         public final void success(final Response result, final Response response) {
                                           // Mark the application as enrolled once the server has
                                           // acknowledged it, so isEnrolled stays false when that fails.
                                           final ClientStorage storage2 = new ClientStorage(context, decode((byte) 46, (short) 51, ENCODED[101]), false);
                                           // Store name and key match isEnrolled exactly, so this
                                           // write of true is the only point in this class where
                                           // that check can become true.
                                           storage2.put(decode((byte) (SEED & 0x7e), (short) 70, (byte) (ENCODED[57] - 1)), true);
                                           handler.enrollmentSuccess();
                                         }

                                         @Override
                                         public final void failure(final RetrofitError error) {
                                           // A null result means parseEnrollmentError has already
                                           // notified the handler, so only a non-null model still
                                           // needs dispatching.
                                           final ErrorResponse errorModel = EnrollmentManager.parseEnrollmentError(error, handler);

                                           if (errorModel != null) {
                                             EnrollmentManager.handleEnrollmentError(handler, errorModel);
                                           }
                                         }
                                       });
                                 }

                                 @Override
                                 public final void failure(final RetrofitError error) {
                                   final MirovelMobileAuthEnrollmentHandler handler = enrollmentHandler;
                                   // Handle error conditions
                                   final ErrorResponse errorModel = EnrollmentManager.parseEnrollmentError(error, handler);

                                   if (errorModel != null) {
                                     EnrollmentManager.handleEnrollmentError(handler, errorModel);
                                   }
                                 }
                               }
                           );
                         }

                         @Override
                         public final void failure(final RetrofitError error) {
                           final MirovelMobileAuthEnrollmentHandler handler = enrollmentHandler;
                           final String pushTokenValue = pushToken;
                           final String[] scopeArray = scopes;
                           final AuthorizationInitHandler authHandler = initAuthorizationHandler;

                           // Handle error conditions
                           final ErrorResponse errorModel = parseEnrollmentError(error, handler);

                           if (errorModel != null) {
                             // Only an init failure is retried: an invalid token triggers
                             // authorization, and success restarts enroll from the beginning, so
                             // repeated invalid tokens repeat the whole cycle.
                             if (EnrollmentErrorCode.INVALID_TOKEN.getCode().equals(errorModel.getError())) {
                               authorizer.authorize(scopeArray, new EnrollmentAuthorizationHandler(handler) {
                                 @Override
                                 public final void authorizationSuccess() {
                                   EnrollmentManager.this.enroll(pushTokenValue, scopeArray, handler, authHandler);
                                 }
                               }, authHandler);
                             } else {
                               // Any other recognised error body is mapped to a specific handler
                               // callback.
                               handleEnrollmentError(handler, errorModel);
                             }
                           }
                         }
                       }
                   );
    } else {
      // The rerun enroll checks isAvailable again, so it proceeds to init only if authorization
      // made the authorizer available.
      authorizer.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
        @Override
        public void authorizationSuccess() {
          EnrollmentManager.this.enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
        }
      }, initAuthorizationHandler);
    }

  }

  /**
   * Process enrollment error
   */
  static ErrorResponse parseEnrollmentError(final RetrofitError error,
                                                final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    // No response or a status above 409 cannot be mapped to a known error
    if (error.getResponse() == null || error.getResponse().getStatus() > 409) {
      // Network failures without a response and statuses such as 500 end here; 409 and below go on
      // to body parsing.
      enrollmentHandler.enrollmentError();
      return null;
    }

    // Convert response data to error object
    ErrorResponse errorModel;
    try {
      // getBodyAs converts the error body with the adapter's converter; the cast assumes that
      // conversion yields an ErrorResponse.
      errorModel = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
    } catch (final RuntimeException e) {
      // getBodyAs throws when the body cannot be converted to ErrorResponse. That case is reported as a
      // generic enrollment error.
      enrollmentHandler.enrollmentError();
      return null;
    }

    // An empty body gives no model: reported as a generic enrollment error too.
    if (errorModel == null) {
      enrollmentHandler.enrollmentError();
    }
    // Null always means the handler was already told; a non-null model obliges the caller to
    // dispatch it, as every caller in enroll does.
    return errorModel;
  }

  /**
   * Process known errors
   */
  static void handleEnrollmentError(final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                    final ErrorResponse errorModel) {
    // A null or unrecognized code ends in the generic enrollmentError, the same as
    // EnrollmentErrorCode.SERVER_ERROR.
    if (EnrollmentErrorCode.SERVER_ERROR.getCode().equals(errorModel.getError())) {
      // Each branch compares the known code against the body's error, so a null error field falls
      // through to the final else.
      enrollmentHandler.enrollmentError();
    } else if (EnrollmentErrorCode.INVALID_REQUEST.getCode().equals(errorModel.getError())) {
      enrollmentHandler.enrollmentInvalidRequest();
    } else if (EnrollmentErrorCode.INVALID_CLIENT.getCode().equals(errorModel.getError())) {
      enrollmentHandler.enrollmentInvalidClientCredentials();
    } else if (EnrollmentErrorCode.DEVICE_ALREADY_ENROLLED.getCode().equals(errorModel.getError())) {
      enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
    } else if (EnrollmentErrorCode.USER_ALREADY_ENROLLED.getCode().equals(errorModel.getError())) {
      enrollmentHandler.enrollmentUserAlreadyEnrolled();
    } else {
      enrollmentHandler.enrollmentError();
    }
  }

  /**
   *
   * Method return true if user already enroll application with mobile authentication
   *
   * @param context - application context
   * @return result true if application is already enrolled
   */
  public static boolean isEnrolled(Context context) {

    // Enrollment state is kept in its own storage
    final ClientStorage storage2 = new ClientStorage(context, decode((byte) 46, (short) 51, ENCODED[101]), false);
    // Opens the store with the extra false argument, as the acknowledge callback does, and reads
    // the same flag key it writes.
    return storage2.getBoolean(decode((byte) (SEED & 0x7e), (short) 70, (byte) (ENCODED[57] - 1)));
  }


  /**
   * Return stored mobile authentication key
   *
   * @return PgpKeyPair key pair object
   */
  public final PgpKeyPair loadKeyPair() {
    final ClientStorage storage = new ClientStorage(context, decode((byte) 46, (short) 99, ENCODED[98]));
    // Reads from the store that the public key step writes to.
    return storage.get(decode((byte) 34, (short) 31, ENCODED[84]), PgpKeyPair.class);
  }

  /**
   * Return a stored value decoded from Base64
   *
   * @return decoded bytes
   */
  public final byte[] loadStoredBytes() {
    final ClientStorage storage = new ClientStorage(context, decode((byte) 46, (short) 99, ENCODED[98]));
    // The stored string is Base64-decoded with URL_SAFE and NO_WRAP, the flags used when encoding
    // appPublicKey.
    return Base64.decode(storage.get(decode((byte) 50, (byte) (ENCODED[57] - 1), ENCODED[50])), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  /**
   * Builds a byte string of length 30 - lengthOffset: the first byte is seed + 65, and each later
   * byte adds 3 minus the next ENCODED entry, starting at ENCODED[offset + 4]. For example,
   * lengthOffset 27 gives three bytes and reads ENCODED[offset + 4] and ENCODED[offset + 5].
   */
  static String decode(byte seed, short offset, short lengthOffset) {
    int index = offset + 4;
    int value = seed + 65;
    int position = 0;
    // A lengthOffset of 30 or more throws: size 0 fails on the first write below, and a negative
    // size fails here.
    byte[] result = new byte[30 - lengthOffset];
    int last = result.length - 1;
    while(true) {

      // Only the low eight bits of the running int value are kept in each byte.
      result[position] = ((byte) value);
      if (position == last) {
        // The hibyte constructor with 0 maps each byte to a char from 0 to 255; interning makes
        // repeated keys share one instance.
        return new String(result, 0).intern();
      }

      ++position;
      // The index advances after each read, so a result of n bytes reads n - 1 entries.
      value = value + -ENCODED[index] + 3;
      ++index;
    }
  }

  /**
   * Works like decode over HANDSHAKE_BYTES: the length is 17 - 2 * lengthSeed, the first byte is
   * (valueSeed << 4) + 99, and each later byte adds the next entry minus 3. With the arguments
   * used in enroll, the reads start after index 3 for the 17-byte key and after index 19 for the
   * 15-byte key.
   */
  private static String decodeHandshake(int lengthSeed, short valueSeed, int offsetSeed) {
    int index = 19 - (offsetSeed << 4);
    int value = (valueSeed << 4) + 99;
    int position = 0;
    byte[] result = new byte[17 - 2 * lengthSeed];
    while(true) {
      result[position++] = ((byte) value);
      // This result is not interned here; enroll interns it at the call site.
      if (position == result.length) {
        return new String(result, 0);
      }

      // The index is incremented before each read, so the entry at the starting index itself is
      // never used.
      ++index;
      value = value + HANDSHAKE_BYTES[index] - 3;
    }
  }

  /**
   * Retrofit interface whose void methods with a trailing Callback run asynchronously; each is a
   * form-encoded POST carrying the HeaderBuilder Authorization value.
   */
  interface EnrollmentApi {

    /**
     * Returns the handshake whose identifier links the two later requests.
     */
    @FormUrlEncoded
    @POST("/oauth/enrollment/init")
    void initEnrollment(@Header("Authorization") String authorization,
                        @Field("access_token") String accessToken,
                        @Field("push_token") String pushToken,
                        @Field("platform") String platform,
                        Callback<EnrollmentResponse> callback);

    /**
     * Sends the app public key and receives the server public key that enroll stores.
     */
    @FormUrlEncoded
    @POST("/oauth/enrollment/publickey")
    void requestPublicKey(@Header("Authorization") String authorization,
                          @Field("identifier") String identifier,
                          @Field("app_public_key") String appPublicKey,
                          Callback<EnrollmentResponse> callback);

    /**
     * Only success or failure matters here, so the raw Response is taken without conversion.
     */
    @FormUrlEncoded
    @POST("/oauth/enrollment/acknowledge")
    void acknowledgeEnrollment(@Header("Authorization") String authorization,
                               @Field("identifier") String identifier,
                               Callback<Response> callback);
  }
}
