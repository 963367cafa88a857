/*
 * Runs a two-round handshake over an OkHttp interceptor chain and stores the keys it yields in the
 * shared payload encryption session. execute reads the client id and secret from ServiceLocator,
 * gets a password through two reflective calls, and builds the SrpHandshakeClient kept in the keys
 * field. That object supplies the public value for the first POST and the evidence for the second,
 * then checks the server's reply and produces the session keys. Both POSTs go through
 * buildRequest, which adds three config headers and a JSON body, and parse, which maps HTTP codes
 * to HandshakeResult values. The keys field is overwritten on each call, so concurrent calls on
 * one instance share and overwrite it.
 */
package unnamed;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import java.io.IOException;

import org.bouncycastle.crypto.CryptoException;

public final class AuthClient {
    /**
     * Media type for every handshake body, built once in the static block from ENCODED.
     */
    private static final MediaType JSON_MEDIA_TYPE;
    private final Gson gson;
    private final MirovelClientConfigModel configModel;
    /**
     * Handshake state for the call in progress; replaced at the start of each execute and read
     * across both requests.
     */
    private SrpHandshakeClient keys;
    private static final byte[] ENCODED = {65, -108, 94, -67, 44, -33, -30, 10, -1, -1, -4, 6, 61, -19, -46, 1, 68, -40, -14, -12, 0, 11, -5, 2, -67, 15, 3, -12, 66, -70, 70, 3, -56, 8, -12, 11, -14, 12, 8, -9, 7, 55, -54, -2, -4, 6, -9, 12, -14, 1, 5, 4, 7, 3, -18, 12, -5, 2, 64, -58, -8, 5, 2, 52, 28, -66, -4, 8, -16, 0, 15, -14, 56, -55, 2, 15, 58, -10, 44, -33, -30, 10, -1, -1, -4, 6, 61, -19, -46, 1, 68, -27, -26, 0, -8, -5, 12, 4, -2, 5, -12, 44, -33, -30, 10, -1, -1, -4, 6, 61, -19, -46, 1, 68, -34, -27, 12, -18, 15, -8, -2, 6, -67, 15, 3, -12, 66, -70, 70, 3, -56, 8, -12, 11, -14, 12, 8, -9, 7, 55, -57, -4, 6, -10};

    static {
        // ENCODED is declared before this block, so its initializer has already run when
        // unscramble reads it here.
        JSON_MEDIA_TYPE = MediaType.parse(unscramble((byte) 50, (byte) (ENCODED[4] - 1), ENCODED[7]));
    }

    public AuthClient(MirovelClientConfigModel configModel) {
        this.configModel = configModel;
        gson = new Gson();
    }

    /**
     * Sends two requests in order: the second is built from the parsed first response. The model
     * is updated only after the second returns HandshakeStatus.SUCCESS, and any other status from
     * either request is returned as is. CryptoException and IOException map to
     * HandshakeStatus.FAILURE; every other Throwable propagates unchecked.
     */
    public final int execute(Interceptor.Chain chain) {
        try {
            try {
                // The client id becomes the user field of both requests, and the client secret
                // seeds the handshake client together with the password.
                String user = ServiceLocator.getPayloadEncryptionSession().getClientId();
                String keyData = ServiceLocator.getPayloadEncryptionSession().getClientSecret();
                Object instance;
                try {
                    // A failed reflective call is rethrown as its cause, so an exception raised
                    // inside the invoked method surfaces as itself and can reach the
                    // CryptoException or IOException handlers below.
                    instance = ReflectionHelper.loadClass("\u02c9").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                String password;
                try {
                    // The object returned by the previous call is the receiver here; its String
                    // result becomes the password as a char array.
                    password = (String) ReflectionHelper.loadClass("\u02c9").getMethod("\u02cb", null).invoke(instance, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                keys = SrpHandshakeClient.create(keyData, password.toCharArray());
                HandshakeRequest jsonRequest = new HandshakeRequest(user, keys.clientPublicValue());
                // First round: the user id and client public value go to the base URL plus a
                // decoded path, and a 200 body is read as HandshakeChallenge.
                HandshakeResult authResponse = parse(chain.proceed(buildRequest(gson.toJson(jsonRequest), configModel.getBaseUrl() + unscramble(ENCODED[20], (byte) (ENCODED[20] | 117), ENCODED[23]))), HandshakeChallenge.class);
                // Any other status, including CONFLICT and GONE from parse, is handed back so
                // ConfigInterceptor can decide whether to retry.
                if (HandshakeStatus.SUCCESS != authResponse.getStatus()) {
                    return authResponse.getStatus();
                }

                HandshakeChallenge auth = (HandshakeChallenge) authResponse;
                jsonRequest = new HandshakeRequest(user, keys.clientEvidence(auth));
                // Second round sends the evidence derived from the challenge to a second path and
                // expects a HandshakeConfirmation.
                authResponse = parse(chain.proceed(buildRequest(gson.toJson(jsonRequest), configModel.getBaseUrl() + unscramble(ENCODED[20], (byte) -ENCODED[13], ENCODED[51]))), HandshakeConfirmation.class);
                if (HandshakeStatus.SUCCESS != authResponse.getStatus()) {
                    return authResponse.getStatus();
                }
                HandshakeConfirmation confirm = (HandshakeConfirmation) authResponse;
                // The server's reply is checked before anything is stored; if verifyServer throws,
                // setKeys is never reached.
                keys.verifyServer(confirm);
                ServiceLocator.getPayloadEncryptionSession().setKeys(keys.complete(confirm));
                return HandshakeStatus.SUCCESS;
            } catch (CryptoException cryptoException) {
                return HandshakeStatus.FAILURE;

            } catch (IOException ioException) {
                return HandshakeStatus.FAILURE;
            }
        } catch (Throwable undeclared) {
            // Anything not caught above, such as causes rethrown from the reflective calls,
            // escapes unchecked through sneakyThrow, which never returns normally.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The body is read in full before the status check, so it is consumed on every path. Only 200
     * is parsed; 409, 410 and all other codes map to fixed HandshakeFailure results. An empty 200
     * body makes Gson return null.
     */
    private <T extends HandshakeResult> HandshakeResult parse(Response e, Class<T> parseClass) throws IOException {
        int code = e.code();
        String text = e.body().string();
        if (200 == code) {
            return gson.fromJson(text, parseClass);
        } else if (409 == code) {
            return HandshakeFailure.conflict();
        } else if (410 == code) {
            return HandshakeFailure.gone();
        } else {
            return HandshakeFailure.failure();
        }
    }

    private Request buildRequest(String json, String url) {
        // Headers carry the app identifier, platform and version from the config model; the JSON
        // is posted to the given URL.
        return new Request.Builder().addHeader(unscramble((byte) 41, (short) 73, ENCODED[26]), configModel.getAppIdentifier()).addHeader(unscramble((byte) 41, (short) 96, ENCODED[15]), configModel.getAppPlatform()).addHeader(unscramble((byte) 41, ENCODED[8], ENCODED[20]), configModel.getAppVersion()).post(RequestBody.create(JSON_MEDIA_TYPE, json)).url(url).build();
    }

    // Decodes an obfuscated string constant from ENCODED
    private static String unscramble(byte start, short offset, byte length) {
        // Produces length + 21 bytes: the first is start + 47, and each next one is the previous
        // minus ENCODED[b] plus one, with b starting at offset + 5.
        byte[] sc = new byte[length + 21];
        int p = -1;
        int b = offset + 4;
        int a = start + 47;
        while (true) {
            p++;
            b++;
            sc[p] = (byte) a;
            if (p == sc.length - 1) {
                // The String(byte[], int) constructor puts the int into each char's high byte, so
                // with zero every byte becomes the char of the same unsigned value.
                return new String(sc, 0).intern();
            }
            a = a - ENCODED[b] + 1;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
