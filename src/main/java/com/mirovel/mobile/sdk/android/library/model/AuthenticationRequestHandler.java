/*
 * Handles authentication transactions that arrive as a Bundle and answers them through an
 * AuthenticationService built with Retrofit. handleAuthenticationRequest checks the bundle, the
 * stored key pair and the registered client secret, then starts a GET for the transaction data.
 * MessageFetchCallback decrypts that data with parseAuthenticationRequest and either shows a plain
 * confirmation dialog or goes through processRequest to a PIN dialog. The dialog and PIN handlers
 * end in answerRequest or answerRequestWithPin, which encrypt the token and post the answer. The
 * per-id attemptCounts map is shared by these callbacks to limit PIN answers.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestCallback;
import com.mirovel.mobile.sdk.android.library.model.entity.RegisteredClient;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.BundleData;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

import unnamed.CryptoUtils;
import unnamed.PgpCodec;
import unnamed.ClientProvider;
import unnamed.WrappedException;
import unnamed.PgpKeyPair;

public final class AuthenticationRequestHandler {

  /**
   * Byte table read by decode. Each decoded character is the previous one plus the next entry
   * minus one, so changing any entry changes every later character of each string that passes over
   * that position.
   */
  static final byte[] STRINGS = {49, -49, -28, -67, 28, 9, 4, -6, 0, -67, 85, -4, -78, 69, 2, -1, 16, 8, -8, 5, -83, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78, -7, 15, 1, -17, 7, -1, -68, 69, 18, -15, -68, 85, -4, -78, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 28, 9, 4, -6, 0, -67, 85, -4, -78, 84, -13, 10, -9, -67, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13, -68, 69, 18, -15, -68, 85, -4, -78, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0, -77, 70, 14, 1, -2, 4, -2, 20, -18, 13, 0, 7, -14, 10, 7, 34, -78, 68, 10, -2, -3, 10, 7, -83, 84, -13, -1, 16, -12, 16, -83, 66, 22, -20, 9, 4, -10, 2, 11, -6, -56, -11, 68, -1, 14, -77, 79, 2, 6, -83, 73, -6, 14, -9, 9, -6, -68, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, -54, 28, 9, 4, -6, 0, -67, 85, -4, -78, 69, 2, -1, 16, 8, -8, 5, -83, 81, 6, -1, -10, -71, 79, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, -77, 88, -13, 12, -11, -71, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 34, 6, -83, 66, -64, 87, -20, 12, -2, -4, -67, 78, 3, -12, 8, 4, -6, -68, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -71, -11, 79, 2, 6, -83, 73, -6, 14, -9, 9, -2, 6, -6, -70, 83, -12, 13, 5, -15, 15, 2, -69, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -32, 35, -10, 2, 8, 34, -78, 49, -8, 10, -47, 76, -5, 21, -88, 66, 22, -20, 9, 4, -10, 2, 11, -6, -68, 85, -4, -78, 73, -6, 14, -9, 9, -6, -68, 81, 6, -1, -10, -57, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 69, 2, -1, 16, 8, -8, 5, -14, 0, -67, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, -68, 85, -4, -78, 78, 3, -12, 8, 4, -6, -68, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -83, 88, -13, 12, -11, -71, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 34, -78, 83, -12, 2, 13, -12, 15, -10, -71, 85, -4, -3, -5, 10, -77, 66, 22, -20, 9, 4, -10, 2, 11, -6, -56, -11, 68, -1, 14, -77, 79, 2, 6, -83, 83, -12, 15, -2, 0, 0, -9, -67, 81, -6, 6, -77, 83, -12, 13, 5, -11, 10, -12, 0, -67, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -69, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, -67, 69, 18, -2, -8, 6, -6, -70, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78, -7, 15, 1, -17, 7, -1, -68, 81, -14, 18, 2, -9, 6, -6, -58, -11};
  /**
   * Used only as (0x40 | STRING_KEY), the offset key for the log tag in each decode call. Because
   * it is a non-final static, reassigning it changes that tag everywhere.
   */
  static int STRING_KEY = 154;
  /**
   * Maps a request id to the number of PIN answers sent for it. MessageFetchCallback resets the
   * count to 0, answerRequestWithPin increments it and PinAnswerCallback.failure compares it with
   * maxAttempts. The shown code never removes an entry.
   */
  final HashMap<String, Integer> attemptCounts;
  final EnrollmentManager keyProvider;
  private final ClientRegistrar sessionProvider;
  final AuthenticationService service;
  final TokenManager pinAuthenticator;

  public AuthenticationRequestHandler(final MirovelClientConfigModel clientModel,
                                      final TokenManager authenticator,
                                      final ClientRegistrar sessionProvider,
                                      final EnrollmentManager keyProvider) {

    // All three requests, the fetch and both kinds of answer, go through this one service
    // instance, which is built from the client config and the shared HTTP client.
    service = ResourceRequestCallback.getRestAdapter(clientModel, ClientProvider.getClient()).create(AuthenticationService.class);
    pinAuthenticator = authenticator;
    this.keyProvider = keyProvider;
    this.sessionProvider = sessionProvider;
    attemptCounts = new HashMap<String, Integer>();
  }

  /**
   * Each guard only logs and returns. A missing bundle key, a null or empty transaction id, a
   * missing secret key or a missing client secret therefore means no fetch and no answer to the
   * server. The key and secret are checked here but not passed on, because
   * parseAuthenticationRequest loads them again.
   */
  public final void handleAuthenticationRequest(final Bundle data) {
    // The bundle must hold this decoded key before it is wrapped in BundleData; otherwise the call
    // does nothing.
    if (!data.containsKey(decode(STRINGS[522], (short) 392, STRINGS[39]))) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((byte) (STRINGS[148] + 1), (short) 281, STRINGS[148]));
      return;
    }

    final BundleData notification = new BundleData(data);
    // getFirst is used as the transaction id for the fetch, so a null or empty value stops the
    // flow.
    if (notification.getFirst() == null || notification.getFirst().isEmpty()) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((byte) (STRINGS[148] + 1), (short) 281, STRINGS[148]));
      return;
    }

    // A null key pair is handled the same way as a key pair with no secret key.
    final PgpKeyPair keyHolder = keyProvider.loadKeyPair();
    final byte[] userKey = keyHolder == null ? null : keyHolder.getSecretKey();
    if (userKey == null) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((short) 51, (short) 200, STRINGS[148]));
      return;
    }

    final String transactionId = notification.getFirst();
    final RegisteredClient session = sessionProvider.getRegisteredClient();
    // A missing registered client and a client with no secret both stop the flow here.
    final String userPassword = session == null ? null : session.getSecret();
    if (userPassword == null) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((short) 31, (short) 386, STRINGS[148]));
      return;
    }
    // Only the fetch starts here; the response is parsed and acted on in
    // MessageFetchCallback.
    final String clientId = sessionProvider.getRegisteredClient().getIdentifier();

    // Inside the callback the transaction id is used only in log messages; the request id used for
    // answers comes from the decrypted data.
    service.fetchAuthenticationMessage(transactionId, clientId, new MessageFetchCallback(this, transactionId));
  }

  /**
   * Requires typedInput.in() to return a ByteArrayInputStream, because of the cast below. The
   * secret key and client secret are reloaded on every call. An IOException is logged and gives
   * null, and so does any failure inside parseDecryptedRequest; MessageFetchCallback treats null
   * as an error.
   */
  AuthenticationRequest parseAuthenticationRequest(final TypedInput typedInput) {
    try {
      final ByteArrayInputStream in = (ByteArrayInputStream) typedInput.in();
      final PgpKeyPair keyHolder = keyProvider.loadKeyPair();
      final RegisteredClient session = sessionProvider.getRegisteredClient();
      return parseDecryptedRequest(in,
          keyHolder == null ? null : keyHolder.getSecretKey(),
          session == null ? null : session.getSecret()
      );
    } catch (final IOException ex) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((byte) (STRINGS[131] - 1), (short) STRINGS[8], (byte) (STRINGS[8] | 0x1f)), ex);
    }
    return null;
  }

  /**
   * The body goes through these steps in order: text, outer JSON object, Base64 field, PGP
   * decryption, then Gson mapping to AuthenticationRequest. A JSON, decryption or Gson failure is
   * logged with the exception message and returns null, so the caller sees one outcome for each of
   * them.
   */
  private static AuthenticationRequest parseDecryptedRequest(final ByteArrayInputStream in,
                                                                                                final byte[] userKey,
                                                                                                final String userPassword) {

    final String stream = readStream(in);

    final JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(stream);
    } catch (final JSONException ex) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((byte) (STRINGS[4] + 1), (short) 513, (byte) 30) + ex.getMessage());
      return null;
    }

    final String encryptedPayload;
    try {
      // The outer JSON object must hold the encrypted payload as a string under this decoded field
      // name; a missing field is a JSONException and gives null.
      encryptedPayload = jsonObject.getString(decode(STRINGS[90], (short) 395, STRINGS[8]));
    } catch (final JSONException ex) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((byte) (STRINGS[4] + 1), (short) 513, (byte) 30) + ex.getMessage());
      return null;
    }

    // The payload is standard Base64 (DEFAULT flags). Answers, by contrast, are encoded URL-safe.
    final byte[] data = Base64.decode(encryptedPayload, Base64.DEFAULT);
    final byte[] decrypted;
    try {
      // The stored secret key decrypts the payload, and the registered client secret is the
      // passphrase that unlocks that key.
      decrypted = PgpCodec.decrypt(data, userKey, userPassword.toCharArray());
    } catch (final WrappedException ex) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((byte) (STRINGS[313] + 1), (short) 331, (byte) 30) + ex.getMessage());
      return null;
    }

    // Uses the platform default charset, which is UTF-8 on Android.
    final String jsonDecrypted = new String(decrypted);
    try {
      // Gson returns null for empty text, which the caller handles the same way as a parse
      // failure.
      return new Gson().fromJson(jsonDecrypted, AuthenticationRequest.class);
    } catch (final JsonParseException ex) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode(STRINGS[8], (short) (STRINGS[8] | 0xA5), (byte) 30) + ex.getMessage());
      return null;
    }
  }

  /**
   * Joins the lines without their terminators, which leaves JSON unchanged because newlines are
   * only whitespace there. An IOException prints the stack trace and returns null.
   */
  private static String readStream(final ByteArrayInputStream in) {
    final StringBuilder sb = new StringBuilder();
    final BufferedReader reader;
    try {
      reader = new BufferedReader(new InputStreamReader(in));
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } catch (final IOException e) {
      e.printStackTrace();
      return null;
    }
    return sb.toString();
  }

  /**
   * When the check on pinAuthenticator fails, the request is rejected at once with
   * authenticated=false and no dialog. Otherwise the dialog gets the attempts used so far, 0 for a
   * new id, and the limit from request.getOptions().getMaxAttempts().
   */
  void processRequest(final AuthenticationRequest authenticationRequest) {
    if (!pinAuthenticator.hasRefreshToken()) {
      Log.d(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode(STRINGS[27], (short) STRINGS[162], STRINGS[148]));
      // A rejection still sends the request token encrypted, with authenticated=false, through the
      // same answer endpoint.
      answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), false);
      return;
    }
    // The dialog comes from the shared DialogProvider. Its outcome goes to PinConfirmationHandler,
    // which either reads the refresh token with the entered PIN or rejects.
    final ConfirmationWithPinDialogBase dialog = DialogProvider.getInstance().getConfirmationWithPinDialog();

    dialog.showDialog(authenticationRequest.getMessage(), attemptCounts.containsKey(authenticationRequest.getId()) ? attemptCounts.get(authenticationRequest.getId()) : 0,
        authenticationRequest.getOptions().getMaxAttempts(), new PinConfirmationHandler(this, authenticationRequest));
  }

  /**
   * The attempt is counted before anything is sent. Example with maxAttempts 3: the fetch sets 0,
   * the first send makes it 1, and a failure then shows the dialog again because 1 < 3. After the
   * third send the count is 3, so a failure stops retries.
   */
  void answerRequestWithPin(final AuthenticationRequest authenticationRequest, final String refreshToken) {
    final String id = authenticationRequest.getId();
    final int currentCounter = attemptCounts.containsKey(id) ? attemptCounts.get(id) : 0;
    attemptCounts.put(id, currentCounter + 1);
    final String message;
    final String refrToken;
    try {
      // The stored bytes are loaded once for each value. Both the token and the refresh token are
      // hex strings, converted to bytes, encrypted, then Base64-encoded URL-safe without line
      // wrapping so they fit form fields.
      final byte[] userKeyMessage = keyProvider.loadStoredBytes();
      message = Base64.encodeToString(PgpCodec.encrypt(CryptoUtils.fromHex(authenticationRequest.getToken()), userKeyMessage), Base64.URL_SAFE | Base64.NO_WRAP);
      final byte[] userKeyRefreshToken = keyProvider.loadStoredBytes();
      refrToken = Base64.encodeToString(PgpCodec.encrypt(CryptoUtils.fromHex(refreshToken), userKeyRefreshToken), Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (final WrappedException ex) {
      Log.e(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((short) 25, (short) 456, (byte) 30) + ex.getMessage());
      return;
    }

    // This path always reports authenticated=true; the refresh token unlocked by the PIN goes with
    // it.
    service.answerAuthenticationRequestWithPin(id, message, refrToken, true, new PinAnswerCallback(this, authenticationRequest));
  }

  /**
   * Used both to approve and to reject. The hex token is encrypted with the stored bytes and
   * posted with the given flag. If encryption fails the method logs and returns, so the server
   * gets no answer.
   */
  void answerRequest(final String id, final String message, final boolean authenticated) {
    final String data;

    try {
      final byte[] userKey = keyProvider.loadStoredBytes();
      data = Base64.encodeToString(PgpCodec.encrypt(CryptoUtils.fromHex(message), userKey), Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (final WrappedException ex) {
      Log.e(decode(STRINGS[133], (short) (0x40 | STRING_KEY), STRINGS[313]), decode((short) 25, (short) 456, (byte) 30) + ex.getMessage());
      return;
    }

    // This callback only logs: success logs the authenticated flag and failure logs the error
    // message. There is no retry.
    service.answerAuthenticationRequest(id, data, authenticated, new Callback<Response>() {
      // Table read by decodeAnswer. Some of its own entries are also used as keys, so editing one
      // byte can change both where a string starts and its characters.
      private final byte[] answerStrings = {83, -103, 36, 79, -45, -5, -4, 18, -13, 82, -38, -27, -8, -3, 7, 1, 42, 26, -45, -5, -4, 18, -13, 82, -51, -34, 18, 0, -2, -14, 0, 71, 12, -83, 14, -9, 10, 68, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7};
      private int answerKey = 47;

      @Override
      public final void success(final Response result, final Response response) {
        // Both keys are read from answerStrings itself, and the same pair gives the same log tag
        // in success and in failure.
        final byte lengthKey = answerStrings[15];
        final byte offsetKey = answerStrings[27];
        Log.d(decodeAnswer(lengthKey, offsetKey, offsetKey).intern(), decodeAnswer(answerStrings[27], answerStrings[36], answerStrings[27]).intern() + authenticated);
      }

      @Override
      public final void failure(final RetrofitError retrofitError) {
        final byte lengthKey = answerStrings[15];
        final byte offsetKey = answerStrings[27];
        Log.e(decodeAnswer(lengthKey, offsetKey, offsetKey).intern(), decodeAnswer(answerStrings[41], (byte) (answerStrings[7] - 1), answerStrings[27]).intern() + retrofitError.getMessage());
      }

      // Rebuilds an obfuscated string from answerStrings.
      private String decodeAnswer(final byte lengthKey, final byte offsetKey, final byte startKey) {
        // The start index, first character and length all come from the keys; for example
        // offsetKey 5 starts at index 27. Each later character is the previous value minus the
        // next table entry. new String(out, 0) takes each byte as a character from 0 to 255.
        int index = 37 - 2 * offsetKey;
        int value = 65 - 3 * startKey;
        final int length = 21 - 2 * lengthKey;
        final byte[] out = new byte[length];
        int pos = 0;
        while (true) {
          out[pos] = (byte) value;
          if (++pos == length) {
            return new String(out, 0);
          }
          index++;
          value = value - answerStrings[index];
        }
      }
    });
  }

  // Rebuilds an obfuscated string from STRINGS.
  private static String decode(short lengthKey, short offsetKey, byte startKey) {
    // The start index is 517 - offsetKey, the length is 87 - lengthKey and the first character is
    // 100 - startKey. For example, offsetKey 392 starts reading at index 125. Each later character
    // adds the current entry minus one, then moves to the next index.
    int index = 517 - offsetKey;
    int size = 87 - lengthKey;
    int pos = 0;
    int value = 100 - startKey;
    byte[] out = new byte[size];
    // After the decrement, size holds the last position, so the loop writes that slot and then
    // stops.
    size--;
    while (true) {
      out[pos] = ((byte) value);
      if (pos == size) {
        break;
      }
      pos++;
      value = value + STRINGS[index] - 1;
      index++;
    }
    // Interning makes repeated decodes of the same tag share one String instance.
    return new String(out, 0).intern();
  }

  /**
   * Retrofit 1 asynchronous interface: every method returns void and reports through its Callback.
   * Both answer methods post form fields to the same path and differ only by the refreshToken
   * field. The fetch is a GET that sends client_id as a query parameter.
   */
  interface AuthenticationService {
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("token") String status,
                                     @Field("authenticated") boolean authenticated, Callback<Response> cb);

    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequestWithPin(@Path("transactionId") String transactionId, @Field("token") String status,
                                            @Field("refreshToken") String refreshToken, @Field("authenticated") boolean authenticated, Callback<Response> cb);

    @GET("/oauth/authenticate/transaction/{transaction_id}/data")
    void fetchAuthenticationMessage(@Path("transaction_id") String transactionId, @Query("client_id") String clientId, Callback<Response> cb);
  }

  /**
   * The answer to a transaction that asks for a PIN: the PIN unlocks the refresh token that goes
   * with the answer; a cancel rejects the transaction.
   */
  static final class PinConfirmationHandler implements ConfirmationWithPin.Handler {

    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    PinConfirmationHandler(final AuthenticationRequestHandler handler,
        final AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public void confirmed(final char[] pin) {
      // The result of reading with the PIN goes to PinReadHandler: success sends the PIN answer,
      // and an exception rejects the transaction.
      handler.pinAuthenticator.readData(pin, new PinReadHandler(handler, authenticationRequest));
    }

    @Override
    public void canceled() {
      // Cancelling sends a rejection without changing attemptCounts.
      handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), false);
    }
  }

  /**
   * Connects the pinAuthenticator read to the answer. An exception rejects with
   * authenticated=false and leaves attemptCounts unchanged. Success passes the refresh token to
   * answerRequestWithPin, which counts the attempt.
   */
  static final class PinReadHandler implements ReadDataHandler {

    private static final byte[] DATA = {62, 58, -15, 86, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5, -4, -6, 9, -64, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11, 1, 7};
    private static int DATA_KEY = 208;
    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    PinReadHandler(AuthenticationRequestHandler handler, AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void readException(Exception exception) {
      // The tag and message keys are read from DATA itself, so they change if the table changes.
      byte tagKey = (byte) (DATA[19] - 1);
      String tag = decodeString(tagKey, tagKey, (byte) (tagKey | 0x1a)).intern();
      byte messageKey = DATA[19];
      String message = decodeString(messageKey, messageKey, DATA[8]).intern();
      Log.d(tag, message);
      this.handler.answerRequest(this.authenticationRequest.getId(), this.authenticationRequest.getToken(), false);
    }

    @Override
    public final void readSuccess(String refreshToken) {
      this.handler.answerRequestWithPin(this.authenticationRequest, refreshToken);
    }

    // Rebuilds an obfuscated string from DATA.
    private static String decodeString(int startKey, byte lengthKey, short offsetKey) {
      // The start index is offsetKey + 4, the first character is 5 * startKey + 65 and the length
      // is lengthKey * 9 + 19. The index moves on before each addition, so the first entry added
      // is DATA[offsetKey + 5].
      int index = offsetKey + 4;
      int value = 5 * startKey + 65;
      byte[] out = new byte[lengthKey * 9 + 19];
      int last = out.length - 1;
      int pos = 0;
      while (true) {
        out[pos] = (byte) value;
        index++;
        if (pos == last) {
          return new String(out, 0);
        }
        pos++;
        value = value + DATA[index];
      }
    }
  }

  /**
   * The answer to a transaction that asks for a plain confirmation.
   */
  static final class ConfirmationHandler implements ConfirmationDialogHandler {

    final AuthenticationRequestHandler handler;
    final AuthenticationRequest authenticationRequest;

    ConfirmationHandler(final AuthenticationRequestHandler handler,
        final AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public void confirmed() {
      // Approving and rejecting both go through answerRequest and differ only in the authenticated
      // flag.
      handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), true);
    }

    @Override
    public void canceled() {
      handler.answerRequest(authenticationRequest.getId(), authenticationRequest.getToken(), false);
    }
  }

  /**
   * Receives the fetched transaction data, turns it into an AuthenticationRequest and chooses
   * between the PIN flow and a plain confirmation. It holds the transaction id only to put it in
   * log lines.
   */
  static final class MessageFetchCallback implements Callback<Response> {

    private static final byte[] DATA = {112, -53, -92, -107, -34, 1, -16, -8, 8, -5, 10, -6, 6, 70, -85, 11, 2, 68, -75, -10, 3, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -6, 4, 67, -79, -2, -6, 83, -83, 12, -15, -3, 8, -9, 83, -74, -6, 77, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -74, 1, -8, -2, -4, 8, -6, 6, 70, -85, 11, 2, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, -28, -9, -4, 6, 0, 67, -85, 4, 78, -71, 0, -16, 16, -6, 71, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 56, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15, -1, 17, -7, 1, 68, -84, -3, 17, -1, -3, -15, -1, 12, -16, 8, -1, -14, 88, -71, 0, -16, 16, -6, 2, 0, 55, 11, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, 25};
    private static int DATA_KEY = 3;
    final AuthenticationRequestHandler handler;
    final String transactionId;

    MessageFetchCallback(AuthenticationRequestHandler handler, String transactionId) {
      this.handler = handler;
      this.transactionId = transactionId;
    }

    @Override
    public final void failure(RetrofitError error) {
      // A failed fetch is only logged as a warning with the transaction id and the error message.
      // No answer is sent and the fetch is not retried.
      String tag = decodeString((byte) (-DATA[2]), DATA[73], (short) (DATA[111] + 1));
      StringBuilder builder = new StringBuilder();
      byte lengthKey = DATA[87];
      byte startKey = DATA[21];
      Log.w(tag, builder.append(decodeString(lengthKey, startKey, (short) (startKey | 0x65))).append(this.transactionId)
          .append(decodeString((byte) 109, DATA[24], (short) DATA[21])).append(error.getMessage()).toString());
    }

    @Override
    public final void success(Response result, Response response) {
      String tag = decodeString((byte) (-DATA[2]), DATA[73], (short) (DATA[111] + 1));
      String message = decodeString((byte) (-DATA[50]), DATA[73], 62) + this.transactionId;
      Log.d(tag, message);
      // Decryption and parsing happen here, on the callback; a null result means any of the parse
      // steps failed.
      AuthenticationRequest request = this.handler.parseAuthenticationRequest(response.getBody());
      if (request == null) {
        byte lengthKey = DATA[21];
        byte startKey = DATA[16];
        Log.e(tag, decodeString(lengthKey, startKey, (short) (startKey | 0xd1)));
        return;
      }
      // The options object is read without a null check, and isPinRequired selects the flow.
      if (request.getOptions().isPinRequired()) {
        // Resets the count for this id before the first PIN dialog, so a transaction that arrives
        // again starts its attempts from zero.
        this.handler.attemptCounts.put(request.getId(), 0);
        this.handler.processRequest(request);
        return;
      }
      // Without the PIN flag, a plain confirmation dialog is shown, with its result handled by
      // ConfirmationHandler.
      DialogProvider.getInstance().getConfirmationDialog()
          .showDialog(request.getMessage(), request.getOptions().getAction(), new ConfirmationHandler(this.handler, request));
    }

    // Rebuilds an obfuscated string from DATA.
    private static String decodeString(byte lengthKey, int startKey, int offsetKey) {
      // The start index is 214 - offsetKey, the length is 111 - lengthKey and the first character
      // is 70 - startKey. Each later character subtracts the following entry plus one, because the
      // index moves on before it is used.
      int index = 214 - offsetKey;
      int length = 111 - lengthKey;
      int value = 70 - startKey;
      byte[] out = new byte[length];
      int pos = 0;
      while (true) {
        out[pos] = (byte) value;
        index++;
        if (++pos == length) {
          return new String(out, 0).intern();
        }
        value = value - DATA[index] - 1;
      }
    }
  }

  /**
   * Handles the server's reply to a PIN answer. Success only logs. Failure shows the PIN dialog
   * again until the count in attemptCounts reaches the request's maxAttempts.
   */
  static final class PinAnswerCallback implements Callback<Response> {

    private static final byte[] DATA = {102, -16, -71, -104, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25, 13, -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1, 68, -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};
    private static int DATA_KEY = 76;
    final AuthenticationRequest authenticationRequest;
    final AuthenticationRequestHandler handler;

    PinAnswerCallback(AuthenticationRequestHandler handler, AuthenticationRequest authenticationRequest) {
      this.handler = handler;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void failure(RetrofitError error) {
      // Example with maxAttempts 3: a count of 2 is below the limit, so processRequest runs again
      // and checks the refresh token again. A count of 3 logs and stops without sending a
      // rejection.
      String id = this.authenticationRequest.getId();
      int attempts = 0;
      if (this.handler.attemptCounts.containsKey(id)) attempts = this.handler.attemptCounts.get(id).intValue();
      if (attempts >= this.authenticationRequest.getOptions().getMaxAttempts()) {
        String tag = decodeString(DATA[28], DATA[7], DATA[116]).intern();
        byte messageKey = DATA[18];
        String message = decodeString(messageKey, messageKey, messageKey).intern();
        Log.d(tag, message);
        return;
      }
      this.handler.processRequest(this.authenticationRequest);
    }

    @Override
    public final void success(Response result, Response response) {
      String tag = decodeString(DATA[28], DATA[7], DATA[116]).intern();
      byte startKey = DATA[28];
      String message = decodeString(startKey, (byte) (startKey | 0x28), 49).intern();
      Log.d(tag, message);
    }

    // Rebuilds an obfuscated string from DATA.
    private static String decodeString(byte startKey, byte offsetKey, int lengthKey) {
      // The start index is 45 - offsetKey, the first character is 85 - 20 * startKey and the
      // length is 73 - lengthKey. Unlike the other decoders, the first entry subtracted is the one
      // at the start index itself, because the index moves on only after it is used.
      int index = 45 - offsetKey;
      int value = 85 - startKey * 20;
      byte[] out = new byte[73 - lengthKey];
      int last = out.length - 1;
      int pos = 0;
      while (true) {
        out[pos] = (byte) value;
        if (pos == last) {
          return new String(out, 0);
        }
        pos++;
        value = value - DATA[index];
        index++;
      }
    }
  }
}
