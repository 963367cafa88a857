/*
 * Wraps each HTTP request in an encrypted tunnel and unwraps the answer. buildRequest serializes
 * the original request to JSON, encrypts it under the session key and posts the cipher text to a
 * fixed path under baseUrl, sending the session's salt and the IV as headers. decryptResponse
 * reads that IV header back, decrypts the body and rebuilds a response for the original request.
 * Both refuse to run while the session still needs its handshake.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class TunnelCodec {

  private static final byte[] data = {117, 54, 28, 112, -68, 14, 2, -13, 65, -71, 69, 2, -62, 8, -14, 0, 18, -6, 2, 56, -56, -19, 21, -5, 7, -13, 7, 2, 43, -34, -31, 9, -2, -2, -5, 5, 60, -38, -18, -14, 0, 10, -6, 1, 65, -28, -27, -25, 13, -1, -10, 7, 69, -84, 5, 79, -67, -15, 13, 4, -19, 15, 69, -83, 14, 2, -15, 13, -15, 84, -75, 6, -20, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 63, -54, -9, 11, -15, -7, 9, -4, 15, 1, 43, -34, -31, 9, -2, -2, -5, 5, 60, -28, -45};

  /**
   * Read only in masked form, as the first-character base of two decoded strings.
   */
  private static int seed = 250;

  private final String baseUrl;
  private final DataCipher codec;
  private final SessionKeyFactory keyCreator;
  private final RemoteRequestCodec serializer;

  public TunnelCodec(String baseUrl) {
    this.baseUrl = baseUrl;
    this.codec = new DataCipher();
    this.keyCreator = new SessionKeyFactory();
    this.serializer = new RemoteRequestCodec();
  }

  public final Request buildRequest(Request request) throws GeneralSecurityException, IOException {
    CipherData encryptedRequest = DataCipher.encrypt(this.serializer.toJson(request), getSecretKey());
    return new Request.Builder().url(this.baseUrl + decode(data[15], data[48], data[49])).addHeader(decode((byte) 41, data[13], (short) 23), ServiceLocator.getPayloadEncryptionSession().getSalt()).addHeader(decode((byte) 41, data[15], (byte) 88), encryptedRequest.getEncodedIv()).post(RequestBody.create(MediaType.parse(decode((byte) (seed & 55), data[31], (byte) -data[4])), encryptedRequest.getCipherText())).build();
  }

  public final Response decryptResponse(Response response, Request request) throws IOException, GeneralSecurityException {
    // The IV header is looked up with the same decode arguments that buildRequest writes it under,
    // so the two names stay equal.
    return this.serializer.toResponse(DataCipher.decrypt(CipherData.of(response.body().bytes(), response.header(decode((byte) 41, data[15], (byte) 88))), getSecretKey()), request);
  }

  private static SecretKeySpec getSecretKey() throws GeneralSecurityException {
    if (ServiceLocator.getPayloadEncryptionSession().isHandshakeNeeded()) {
      throw new GeneralSecurityException(decode((byte) -data[37], data[61], (byte) (seed & 47)));
    }

    // The key is derived anew on each call, and the stored session key is parsed as a base-10
    // number.
    return SessionKeyFactory.createKey(new BigInteger(ServiceLocator.getPayloadEncryptionSession().getSessionKey()), ServiceLocator.getPayloadEncryptionSession().getSalt());
  }

  /**
   * Spells lengthBase + 12 characters from data: the first is charBase + 47, and each next one
   * subtracts the following table byte, from data[indexBase + 5] on.
   */
  private static String decode(byte charBase, int lengthBase, short indexBase) {
    int index = indexBase;
    int value = charBase;
    int length = lengthBase + 12;
    byte[] array2 = new byte[length];
    int pos = 0;
    index += 4;
    value += 47;
    while (true) {
      array2[pos++] = (byte) value;
      if (pos == length) {
        break;
      }
      index++;
      value -= data[index];
    }

    return new String(array2, 0).intern();
  }
}
