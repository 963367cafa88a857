/*
 * Registers this app as a client with the server and keeps the resulting credentials in
 * ClientStorage across runs. The constructor restores a saved identifier, secret and encrypted
 * flag. registerClient wipes them, fetches an OCRA challenge and answers it with the application
 * key, and RegisterClientCallback then stores what the server returns. validateClient sends the
 * saved credentials with a time-stamped hash header; on a 401 the error body is read as a new
 * challenge and answered through SendResponseCallback, which stores fresh credentials the same
 * way. registeredClient, storage and validationAttempts are shared state that the inner callbacks
 * read and write.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestCallback;
import com.mirovel.mobile.sdk.android.library.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ValidateClientHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientResponseRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientValidationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.DcrResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.ErrorResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.RegisteredClient;

import java.util.Date;

import org.spongycastle.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.OcraGenerator;
import unnamed.ReflectionHelper;
import unnamed.ClientStorage;
import unnamed.CryptoUtils;
import unnamed.DeviceIdProvider;
import unnamed.ClientProvider;
import unnamed.HeaderBuilder;

public final class ClientRegistrar {

  /**
   * Delta table read by decode to build the storage name, the three storage keys, the log tag and
   * the dummy form value; changing any byte changes those strings, so credentials saved under the
   * old keys would no longer be found.
   */
  private static final byte[] data = {31, 83, 48, -7, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -34, 17, -3, 14, -14, 14, -2, 14, -6, 33, -12, 0, 6, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -44, 26, 34, -1, 0, -81, 67, 0, 14, -16, -3, 16, -16, -2, -69, 72, 4, -79, 85, -22, 10, -4, -6, -4, 18, -12, 5, -2, -79, 78, -10, -71, 66, 8, -4, -5, 8, 5, -85, 66, 14, -14, -2, 0, 8, 5, -12, -9, 10, 6, -84, 67, 16, -17, -70, 83, -6, -80, 66, 11, -2, 5, -12, 4, 6, -17, 13, -84, 69, -6, 7, 2, 8, -4, -14, -2, -10, 1, 1, 4, -6, -39, 40, -4, -5, 8, 5, -50, 46, -14, -2, 0, 8, 5, -12, -9, 10, 6, -49, 40, -4, -5, 8, 5, -34, 17, -3, 14, -14, 14, -48, 40, -12, 14, 6, -10, 3, -16, -2, 16, -9, -1, 11};
  private static int seed = 78;

  private final MirovelClientConfigModel config;
  private final ClientStorage storage;
  private final DcrResponseListener listener;
  private final String deviceId;
  /**
   * Null means not registered; set by the constructor from storage and by both success callbacks,
   * and cleared by resetRegistration.
   */
  private RegisteredClient registeredClient;
  private final ClientApi clientApi;
  /**
   * Counts validateClient calls since the last successful validation or loop report;
   * ValidateCredentialsCallback.success sets it back to zero.
   */
  private int validationAttempts = 0;

  public ClientRegistrar(final DcrResponseListener listener, MirovelClientConfigModel mirovelClientConfigModel, Context context) {
    this.listener = listener;
    this.config = mirovelClientConfigModel;
    // One Retrofit adapter is built from the config and the shared HTTP client, and this single
    // ClientApi serves all four requests.
    clientApi = ResourceRequestCallback.getDcrAdapter(mirovelClientConfigModel, ClientProvider.getClient()).create(ClientApi.class);
    storage = new ClientStorage(context, decode(data[20], (short) data[101], (byte) (data[101] & 19)));
    // These three key expressions (identifier, secret, encrypted flag) are repeated in
    // clearStoredValues and in both success callbacks; all copies must stay identical or saved
    // values will be missed.
    final String id = storage.get(decode(data[20], (short) (data[20] | 64), (byte) (data[99] + 1)));
    final String pass = storage.get(decode(data[20], (short) -data[117], data[0]));
    final boolean enc = storage.getBoolean(decode(data[20], (short) (data[20] | 168), data[11]));
    // A client is restored only when both identifier and secret are non-null and non-empty; for
    // example a saved identifier with an empty secret yields null, so isRegistered returns false.
    registeredClient = (id == null || "".equals(id)) || (pass == null || "".equals(pass)) ? null : new RegisteredClient(id, pass, enc);
    deviceId = DeviceIdProvider.getDeviceId(context);
  }

  public boolean isRegistered() {
    return registeredClient != null;
  }

  public boolean isNotRegistered() {
    return registeredClient == null;
  }

  /**
   * Requires isRegistered() to be true, or the first line throws NullPointerException; when
   * encrypted, the stored object keeps its stored secret and each call builds a new
   * RegisteredClient with the secret passed through a reflective static call.
   */
  public RegisteredClient getRegisteredClient() {
    if (registeredClient.isEncrypted()) {
      final String id = registeredClient.getIdentifier();
      final String secret = (String) invokeByName("\u1fbe", "\u02ca", new Class<?>[]{String.class}, null, registeredClient.getSecret());
      return new RegisteredClient(id, secret, registeredClient.isEncrypted());
    }
    else {
      return registeredClient;
    }
  }

  public void registerClient(final DynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler) {
    // Stored values and the in-memory client are cleared before the challenge request, so a failed
    // registration leaves the registrar unregistered rather than holding old credentials.
    resetRegistration();
    clientApi.registerClient(new GetChallengeCallback(mirovelDynamicClientRegistrationHandler));
  }

  public void validateClient(final ValidationLoopHandler mirovelValidateClientHandler) {
    // The counter is checked before it is incremented, so four calls in a row go out; the fifth
    // sees 4 > 3, resets the counter and reports a loop instead of sending.
    if (validationAttempts > 3) {
      Log.e(decode((byte) 43, (short) 57, data[214]), decode((byte) (data[100] + 1), (short) (seed | 17), data[166]));
      validationAttempts = 0;
      mirovelValidateClientHandler.validationLoopDetected();
      return;
    }
    validationAttempts++;
    final RegisteredClient client = getRegisteredClient();
    final String id = client.getIdentifier();
    final String secret = client.getSecret();
    final HeaderBuilder builder = new HeaderBuilder();
    final String authHeader = builder.withFirst(id)
        .withSecond(secret)
        .encode();
    // The millisecond timestamp is sent as one header and also hashed together with the
    // application key to form the transaction header, so both headers must come from the same time
    // value.
    final String time = String.valueOf(new Date().getTime());
    final byte[] buffer = time.getBytes();
    // The application key comes from two reflective calls: a static no-argument method returns a
    // provider object, and a no-argument method on that object returns the key string.
    final Object keyProvider = invokeByName("\u02c9", "\u02ca", new Class<?>[0], null);
    final String applicationKey = (String) invokeByName("\u02c9", "\u02cb", new Class<?>[0], keyProvider);
    final byte[] concat = Arrays.concatenate(buffer, applicationKey.getBytes());
    final String transactionHeader = CryptoUtils.hash(concat);
    // Cleared only after the hash is computed, since the hash reads this buffer.
    CryptoUtils.clear(concat);
    // Retrofit rejects a form-encoded method with no @Field, so the validate call carries a dummy
    // field whose value comes from decode.
    clientApi.validateCredentials(authHeader, time, transactionHeader, decode(data[157], (short) 212, data[20]),
        new ValidateCredentialsCallback(mirovelValidateClientHandler));
  }

  /**
   * Converts a failed response body to ErrorResponse; a conversion failure is logged and turned
   * into null, which every caller treats as a bad request or generic error.
   */
  private static ErrorResponse getErrorResponse(RetrofitError retrofitError) {
    try {
      return (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
    }
    catch (RuntimeException e) {
      Log.e(decode((byte) 43, (short) 57, data[214]), e.getMessage(), e);
      return null;
    }
  }

  private void resetRegistration() {
    try {
      clearStoredValues();
    }
    catch (Exception e) {
      Log.e(decode((byte) 43, (short) 57, data[214]), e.getMessage(), e);
    }
    finally {
      // In finally so the in-memory client is dropped even when removing a stored value throws;
      // that exception is logged and not propagated.
      registeredClient = null;
    }
  }

  private void clearStoredValues() {
    storage.remove(decode(data[20], (short) (data[20] | 64), (byte) (data[99] + 1)));
    storage.remove(decode(data[20], (short) -data[117], data[0]));
    storage.remove(decode(data[20], (short) (data[20] | 168), data[11]));
  }

  // Calls a method of a class that is only reachable through its runtime name.
  private static Object invokeByName(final String className, final String methodName, final Class<?>[] parameterTypes,
                                     final Object target, final Object... args) {
    try {
      return ReflectionHelper.loadClass(className).getMethod(methodName, parameterTypes).invoke(target, args);
    }
    catch (Throwable e) {
      throw rethrow(e.getCause());
    }
  }

  /**
   * Throws the given Throwable unchanged; the unchecked cast lets checked exceptions pass without
   * being declared, and the RuntimeException return type lets callers write throw rethrow(...) so
   * the compiler sees the branch end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Rebuilds a string constant from the delta-encoded data table.
  private static String decode(final byte valueKey, final short start, final byte lengthKey) {
    // Index starts at start + 4 and is incremented before each read, so the first delta used is
    // data[start + 5]; the output is lengthKey + 5 bytes and the first byte is 111 - valueKey.
    int index = start + 4;
    int value = 111 - valueKey;
    final byte[] result = new byte[lengthKey + 5];
    for (int i = 0; ; i++) {
      index++;
      result[i] = (byte) value;
      if (i == result.length - 1) {
        // String(byte[], 0) maps each byte to a char with a zero high byte; the intern call
        // returns one shared instance for equal results.
        return new String(result, 0).intern();
      }
      // Each later byte is the previous one plus the table entry plus 1; for example a first value
      // of 100 and an entry of 2 give 103 next.
      value = value + data[index] + 1;
    }
  }

  /**
   * Retrofit 1 interface whose void methods with a trailing Callback run asynchronously and report
   * through that callback.
   */
  interface ClientApi {

    @GET("/oauth/client/challenge")
    void registerClient(final Callback<OcraChallenge> callback);

    @POST("/oauth/client/response")
    @FormUrlEncoded
    void sendResponse(@Field("identifier") String identifier,
                      @Field("response") String response,
                      @Field("device_name") String deviceName,
                      @Field("device_id") String deviceId,
                      final Callback<DcrResponse> callback);

    @POST("/oauth/client/validate")
    @FormUrlEncoded
    void validateCredentials(@Header("Authorization") String authorization,
                             @Header("X-Mirovel-App-Time") String appTime,
                             @Header("X-Mirovel-App-Transaction") String transaction,
                             @Field("dummy") String dummy,
                             final Callback<ClientValidationResponse> callback);
  }

  /**
   * First step of registration: answers the server's challenge and hands the final reply to
   * RegisterClientCallback.
   */
  final class GetChallengeCallback implements Callback<OcraChallenge> {
    private static final byte[] data = {0, -9, 26, -63, 4, 7, -22, 10, -4, -6, -6, 1, 14, -1, -18, 16, -5, -12, 18, -15, 8, 2, -6, -15, 15, 2, -20, 22, -18, 12, 0, -11, 5, -2};
    private static int seed = 53;

    private final DynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler;

    public GetChallengeCallback(final DynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler) {
      this.mirovelDynamicClientRegistrationHandler = mirovelDynamicClientRegistrationHandler;
    }

    @Override
    public void success(final OcraChallenge ocraChallenge, final Response response) {
      final Object keyProvider = invokeByName("\u02c9", "\u02ca", new Class<?>[0], null);
      final String applicationKey = (String) invokeByName("\u02c9", "\u02cb", new Class<?>[0], keyProvider);
      // The challenge is signed with the same application key used for the validation hash, then
      // posted as a form with device name and device id.
      final String signedChallenge = OcraGenerator.generate(applicationKey, ocraChallenge);
      final ClientResponseRequest responseRequest = new ClientResponseRequest(ocraChallenge.getChallenge(), signedChallenge, config.getDeviceName(), deviceId);
      clientApi.sendResponse(responseRequest.getIdentifier(), responseRequest.getResponse(), responseRequest.getDeviceName(),
          responseRequest.getDeviceId(), new RegisterClientCallback(mirovelDynamicClientRegistrationHandler));
    }

    @Override
    public void failure(final RetrofitError error) {
      // A null response means no HTTP reply was received, which is reported as a generic
      // registration error.
      if (error.getResponse() == null) {
        mirovelDynamicClientRegistrationHandler.registrationError();
        return;
      }
      if (error.getResponse().getStatus() == 400) {
        final ErrorResponse response = getErrorResponse(error);
        if (response == null) {
          mirovelDynamicClientRegistrationHandler.registrationErrorBadRequest();
          return;
        }
        // Only a 400 whose parsed error code equals this decoded value is reported as an invalid
        // application; any other 400 with a readable body falls through to the generic error.
        if (decode(data[0], (short) data[0], data[0]).intern().equals(response.getError())) {
          mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
          return;
        }
      }
      mirovelDynamicClientRegistrationHandler.registrationError();
    }

    /**
     * Reads deltas from data[4 * start + 4] on, starting at 3 * valueKey + 105, and returns 31 - 2
     * * lengthKey bytes; for example lengthKey 10 gives 11 bytes.
     */
    private static String decode(final byte valueKey, final short start, final short lengthKey) {
      int value = 3 * valueKey + 105;
      int index = 4 * start + 4;
      final byte[] result = new byte[31 - 2 * lengthKey];
      for (int i = 0; ; i++) {
        result[i] = (byte) value;
        if (i == result.length - 1) {
          return new String(result, 0);
        }
        value = value + data[index] + 1;
        index++;
      }
    }
  }

  /**
   * Final step of registration: saves the issued credentials and tells both the registrar's
   * listener and the caller's handler.
   */
  final class RegisterClientCallback implements Callback<DcrResponse> {
    private static final byte[] data = {78, 25, 91, 36, -4, -7, 22, -10, 4, 6, 6, -1, -14, 1, 18, -16, 5, 12, -18, 15, -8, -2, 6, 15, -15, -2, 20, -22, 18, -12, 0, 11, -5, 2, -4, -7, 22, -10, 4, 6, 6, -18, 14, -13, 4, 2, 2, -4, 15};
    private static int seed = 26;
    final private DynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler;

    public RegisterClientCallback(final DynamicClientRegistrationHandler mirovelDynamicClientRegistrationHandler) {
      this.mirovelDynamicClientRegistrationHandler = mirovelDynamicClientRegistrationHandler;
    }

    @Override
    public void success(final DcrResponse dcrResponse, final Response response) {
      final String secret;
      if (dcrResponse.isEncrypted()) {
        // When the server marks the secret as encrypted, it is passed through a reflective static
        // call before being stored, and the encrypted flag is stored alongside it.
        secret = (String) invokeByName("\u1fbe", "\u02cb", new Class<?>[]{String.class}, null, dcrResponse.getSecret());
      }
      else {
        secret = dcrResponse.getSecret();
      }

      // ClientRegistrar is named explicitly because this class's own data and decode hide the
      // outer ones; only the outer pair produce the three storage keys.
      storage.put(ClientRegistrar.decode(ClientRegistrar.data[20], (short) (ClientRegistrar.data[20] | 64), (byte) (ClientRegistrar.data[99] + 1)), dcrResponse.getIdentifier());
      storage.put(ClientRegistrar.decode(ClientRegistrar.data[20], (short) -ClientRegistrar.data[117], ClientRegistrar.data[0]), secret);
      storage.put(ClientRegistrar.decode(ClientRegistrar.data[20], (short) (ClientRegistrar.data[20] | 168), ClientRegistrar.data[11]), dcrResponse.isEncrypted());

      registeredClient = new RegisteredClient(dcrResponse.getIdentifier(), secret, dcrResponse.isEncrypted());

      // The listener is told before the handler, so anything the listener does with the response
      // happens before registrationSuccess is seen.
      listener.onDcrResponse(dcrResponse);
      mirovelDynamicClientRegistrationHandler.registrationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      // Only 400 replies are inspected further; no reply or any other status is a generic
      // registration error.
      if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
        handleBadRequestError(getErrorResponse(error));
      }
      else {
        mirovelDynamicClientRegistrationHandler.registrationError();
      }
    }

    private void handleBadRequestError(final ErrorResponse serverRequestError) {
      if (serverRequestError == null) {
        mirovelDynamicClientRegistrationHandler.registrationErrorBadRequest();
        return;
      }

      // Two different decoded error codes both map to invalid application; any other code is a
      // generic error.
      if (decode(data[13], data[30], data[30]).intern().equals(serverRequestError.getError())) {
        mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
      }
      else if (decode(data[30], data[30], data[13]).intern().equals(serverRequestError.getError())) {
        mirovelDynamicClientRegistrationHandler.registrationErrorInvalidApplication();
      }
      else {
        mirovelDynamicClientRegistrationHandler.registrationError();
      }
    }

    private static String decode(final int start, final byte valueKey, final int lengthKey) {
      // Unlike the other decoders, each step subtracts the table entry: next = previous - entry +
      // 1, starting at 105 - 4 * valueKey; the length is 15 * lengthKey + 16, for example 31 bytes
      // when lengthKey is 1.
      int value = 105 - valueKey * 4;
      int index = 4 + start * 30;
      final byte[] result = new byte[15 * lengthKey + 16];
      for (int i = 0; ; i++) {
        result[i] = (byte) value;
        if (i == result.length - 1) {
          return new String(result, 0);
        }
        value = value - data[index] + 1;
        index++;
      }
    }
  }

  /**
   * Handles the validate reply; a 401 starts a fresh challenge answer instead of failing.
   */
  final class ValidateCredentialsCallback implements Callback<ClientValidationResponse> {
    private static final byte[] data = {93, 1, -20, 40, -1, 2, -27, 5, -9, -11, -11, -4, 9, -6, -23, 11, -10, -17, 13, -20, 3, -3, -11, -20, 10, -3, -25, 17, -23, 7, -5, -16, 0, -7, -13, -1, -4, -11, -6, -7, -3, -4, -21, -7, -11, 10, -2, -26, 17, -23, 7, -5, -16, 0, -7, -7, 9, -11, 28, -17, -5, 1, -1, 2, -27, 5, -9, -11, -11, -2, 3, -9, -10, 3, 0};
    private static int seed = 222;
    final private ValidateClientHandler mirovelValidateClientHandler;

    public ValidateCredentialsCallback(final ValidateClientHandler mirovelValidateClientHandler) {
      this.mirovelValidateClientHandler = mirovelValidateClientHandler;
    }

    @Override
    public void success(final ClientValidationResponse clientValidationResponse, final Response response) {
      // A successful validation clears the loop counter, so the next validateClient call may again
      // send four times before a loop is reported.
      validationAttempts = 0;
      mirovelValidateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      // No HTTP reply means a generic validation error; any reply is sorted by status code.
      if (error.getResponse() == null) {
        mirovelValidateClientHandler.validationError();
      }
      else {
        handleErrorByStatusCode(error);
      }
    }

    private void handleErrorByStatusCode(final RetrofitError error) {
      final int statusCode = error.getResponse().getStatus();

      if (statusCode == 401) {
        // On 401 the error body is read as a new OCRA challenge; if it cannot be read, the result
        // is a generic validation error.
        handleUnauthorizedError(getOcraChallengeFromError(error));
      }
      else if (statusCode == 400 || statusCode == 403) {
        handleErrorByStatusCodeAndErrorCode(statusCode, getErrorResponse(error));
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }

    private void handleErrorByStatusCodeAndErrorCode(final int statusCode, final ErrorResponse serverRequestError) {
      if (serverRequestError == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }
      final String errorCode = serverRequestError.getError();

      // Each branch needs both the status and the decoded code to match; only the invalid-client
      // case also wipes the stored registration, so the caller must register again.
      if (statusCode == 400 && decode((short) 57, (byte) (seed & 45), data[27]).intern().equals(errorCode)) {
        resetRegistration();
        mirovelValidateClientHandler.validationErrorInvalidClient();
      }
      else if (statusCode == 400 && decode(data[4], (byte) (data[4] & 12), data[32]).intern().equals(errorCode)) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      }
      else if (statusCode == 403 && decode((byte) (data[58] + 1), data[32], data[12]).intern().equals(errorCode)) {
        mirovelValidateClientHandler.validationErrorUnsupportedOS();
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }

    private void handleUnauthorizedError(final OcraChallenge ocraChallenge) {
      if (ocraChallenge == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }

      final Object keyProvider = invokeByName("\u02c9", "\u02ca", new Class<?>[0], null);
      final String applicationKey = (String) invokeByName("\u02c9", "\u02cb", new Class<?>[0], keyProvider);
      // Same challenge answer as in registration, but completed by SendResponseCallback, which
      // reports validation results instead of registration results.
      final String signedChallenge = OcraGenerator.generate(applicationKey, ocraChallenge);
      final ClientResponseRequest responseRequest = new ClientResponseRequest(ocraChallenge.getChallenge(), signedChallenge, config.getDeviceName(),
          deviceId);
      clientApi.sendResponse(responseRequest.getIdentifier(), responseRequest.getResponse(), responseRequest.getDeviceName(),
          responseRequest.getDeviceId(), new SendResponseCallback(mirovelValidateClientHandler));
    }

    private OcraChallenge getOcraChallengeFromError(RetrofitError retrofitError) {
      try {
        // Conversion failures are logged and become null, which handleUnauthorizedError reports as
        // a validation error.
        return (OcraChallenge) retrofitError.getBodyAs(OcraChallenge.class);
      }
      catch (RuntimeException e) {
        Log.e(decode((short) 50, 49, (byte) -data[14]).intern(), e.getMessage(), e);
        return null;
      }
    }

    private static String decode(final short start, final int valueKey, final short lengthKey) {
      // Index starts at start + 4 and is incremented before each read; the first byte is 117 -
      // valueKey, each next byte adds the entry plus 6, and the length is 31 - lengthKey.
      int index = 4 + start;
      int value = 117 - valueKey;
      final byte[] result = new byte[31 - lengthKey];
      for (int i = 0; ; i++) {
        index++;
        result[i] = (byte) value;
        if (i == result.length - 1) {
          return new String(result, 0);
        }
        value = value + data[index] + 6;
      }
    }
  }

  /**
   * Completes a validation that needed a challenge answer; it stores credentials exactly as
   * RegisterClientCallback does but reports to the validation handler.
   */
  final class SendResponseCallback implements Callback<DcrResponse> {
    private static final byte[] data = {76, 39, -92, -108, 4, 7, -22, 10, -4, -6, -6, 1, 14, -1, -18, 16, -5, -12, 18, -15, 8, 2, -6, -15, 15, 2, -20, 22, -18, 12, 0, -11, 5, -2, 4, 7, -22, 10, -4, -6, -6, 18, -14, 13, -4, -2, -2, 4, -15};
    private static int seed = 57;
    final private ValidateClientHandler mirovelValidateClientHandler;

    public SendResponseCallback(final ValidateClientHandler mirovelValidateClientHandler) {
      this.mirovelValidateClientHandler = mirovelValidateClientHandler;
    }

    @Override
    public void success(final DcrResponse dcrResponse, final Response response) {
      final String secret;
      if (dcrResponse.isEncrypted()) {
        secret = (String) invokeByName("\u1fbe", "\u02cb", new Class<?>[]{String.class}, null, dcrResponse.getSecret());
      }
      else {
        secret = dcrResponse.getSecret();
      }

      // Same storage keys and order as registration, so a later constructor restores these
      // credentials.
      storage.put(ClientRegistrar.decode(ClientRegistrar.data[20], (short) (ClientRegistrar.data[20] | 64), (byte) (ClientRegistrar.data[99] + 1)), dcrResponse.getIdentifier());
      storage.put(ClientRegistrar.decode(ClientRegistrar.data[20], (short) -ClientRegistrar.data[117], ClientRegistrar.data[0]), secret);
      storage.put(ClientRegistrar.decode(ClientRegistrar.data[20], (short) (ClientRegistrar.data[20] | 168), ClientRegistrar.data[11]), dcrResponse.isEncrypted());

      registeredClient = new RegisteredClient(dcrResponse.getIdentifier(), secret, dcrResponse.isEncrypted());

      listener.onDcrResponse(dcrResponse);
      // Validation success is reported here without touching validationAttempts, so the counter
      // keeps its earlier value.
      mirovelValidateClientHandler.validationSuccess();
    }

    @Override
    public void failure(final RetrofitError error) {
      if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
        handleBadRequestError(getErrorResponse(error));
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }

    private void handleBadRequestError(final ErrorResponse serverRequestError) {
      if (serverRequestError == null) {
        mirovelValidateClientHandler.validationError();
        return;
      }

      // Two decoded error codes both map to invalid application; any other readable code is a
      // generic validation error.
      if (decode(data[11], data[30], (byte) (data[30] | 29)).intern().equals(serverRequestError.getError())) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      }
      else if (decode(data[30], data[30], data[13]).intern().equals(serverRequestError.getError())) {
        mirovelValidateClientHandler.validationErrorInvalidApplication();
      }
      else {
        mirovelValidateClientHandler.validationError();
      }
    }

    private static String decode(final int lengthKey, final int valueKey, final short start) {
      // Index starts at start + 4 and is incremented before each read; the first byte is 105 + 2 *
      // valueKey, and the length is 31 - 15 * lengthKey, so lengthKey 0 gives 31 bytes and
      // lengthKey 1 gives 16.
      int index = start + 4;
      int value = 105 + valueKey * 2;
      final byte[] result = new byte[31 - lengthKey * 15];
      for (int i = 0; ; i++) {
        index++;
        result[i] = (byte) value;
        if (i == result.length - 1) {
          return new String(result, 0);
        }
        value = value + data[index] + 1;
      }
    }
  }

}
