/*
 * Converts an OkHttp Request into a JSON payload and a JSON reply back into an OkHttp Response.
 * toJson reads the body as UTF-8, Base64-encodes it, collects the headers, reduces the URL to its
 * path part and attaches a client id obtained reflectively; Gson then serializes the
 * RequestPayload. toResponse parses a ResponseEnvelope, rebuilds the headers and body, and uses a
 * decoded default when no content type is present. resolveUrl overwrites the uri and pathBuilder
 * fields on every call, so concurrent toJson calls on one instance share that state.
 */
package unnamed;

import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;

import okio.Buffer;

import org.bouncycastle.util.encoders.Base64;

public final class RemoteRequestCodec {
  private final Gson gson = new Gson();
  private URI uri;
  private StringBuilder pathBuilder;
  /**
   * Read by decodeString; single entries such as indexes 6, 20, 23, 28 and 49 also serve directly
   * as its arguments.
   */
  private static final byte[] ENCODED_STRINGS = {76, 39, -92, -108, 23, -15, -1, 8, -9, -71, 82, -7, -81, 78, -17, 15, -1, -16,
          -71, 51, -5, -11, 13, -2, -6, -5, -8, -4, 17, -13, 4, -3, -65, 62, -14, 15, -17, 13, -73, 68, -1, -4, -15,
          -6, 10, 42, -3, 4, -17, 7, 4, -73, 37, 35, -11, -13};
  private static int stringSeed = 108;

  public String toJson(Request request) throws IOException {
    RequestBody body = request.body();
    String serializedBody;

    // A request without a body becomes an empty string, which Base64-encodes to an empty string.
    if (body == null) {
      serializedBody = "";
    } else {
      Buffer buffer = new Buffer();
      body.writeTo(buffer);
      serializedBody = buffer.readUtf8();
    }

    String base64Request = Base64.toBase64String(serializedBody.getBytes());
    Object clientIdSource;
    try {
      // A new instance of the class loaded as con supplies the client id through method ˊ, which
      // takes logid. rethrow throws the invocation cause when there is one, and otherwise the
      // reflective failure itself.
      clientIdSource = ReflectionHelper.loadClass("con").getDeclaredConstructor().newInstance();
    } catch (Throwable e) {
      throw rethrow(e.getCause() != null ? e.getCause() : e);
    }
    Random r = new Random();
    // nextInt(100) yields 0 to 99, so logid ranges from 1 to 100.
    int logid = r.nextInt(100) + 1;
    String clientId;
    try {
      clientId = (String) ReflectionHelper.loadClass("con").getMethod("ˊ", int.class)
              .invoke(clientIdSource, logid);
    } catch (Throwable e) {
      throw rethrow(e.getCause() != null ? e.getCause() : e);
    }
    String path = resolveUrl(request.urlString());
    RequestPayload requestData = new RequestPayload(path, request.method(),
            headerMap(request, body), base64Request, clientId);

    return gson.toJson(requestData);
  }

  private String resolveUrl(String urlString) throws IOException {
    try {
      uri = new URI(urlString);
      pathBuilder = new StringBuilder(uri.getRawPath());
      String query = uri.getRawQuery();
      if (!isEmpty(query)) {
        pathBuilder.append('?').append(query);
      }
      String fragmentString = uri.getRawFragment();
      if (!isEmpty(fragmentString)) {
        pathBuilder.append('#').append(fragmentString);
      }
      return pathBuilder.toString();
    } catch (URISyntaxException exception) {
      throw new IOException(decodeString(ENCODED_STRINGS[49], (byte) (ENCODED_STRINGS[6] + 1),
              (byte) -ENCODED_STRINGS[23]).intern(), exception);
    }
  }

  private static boolean isEmpty(String str) {
    return str == null || "".equals(str);
  }

  /**
   * headers.get returns the last value for a name, so repeated headers collapse to one entry. A
   * body content type is then stored under a decoded name and replaces any header with exactly
   * that key.
   */
  private static HashMap headerMap(Request request, RequestBody body) {
    Headers headers = request.headers();
    HashMap<String, String> headerMap = new HashMap<String, String>();
    for(int i = 0; i < headers.size(); i++){
      headerMap.put(headers.name(i), headers.get(headers.name(i)));
    }
    if(body != null && body.contentType() != null) {
      byte offset = (byte) (ENCODED_STRINGS[6] + 1);
      headerMap.put(decodeString(offset, (byte) (offset | 0x29), (byte) -ENCODED_STRINGS[20]).intern(),
              body.contentType().toString());
    }
    return headerMap;
  }

  /**
   * An empty body field gives an empty body; otherwise the Base64 text is decoded to bytes. The
   * status message is empty and the protocol is fixed to HTTP/1.1.
   */
  public Response toResponse(String bodyString, Request request) {
    ResponseEnvelope responseData = gson.fromJson(bodyString, ResponseEnvelope.class);
    Headers responseHeaders = Headers.of(responseData.headers());
    byte offset = (byte) (ENCODED_STRINGS[6] + 1);
    String contentType = responseHeaders.get(
            decodeString(offset, (byte) (offset | 0x29), (byte) -ENCODED_STRINGS[20]).intern());

    if(isEmpty(contentType)) {
        contentType = decodeString((byte) (stringSeed & 0x1f), (byte) (ENCODED_STRINGS[28] + 1),
                (byte) (ENCODED_STRINGS[6] + 1)).intern();
    }

    ResponseBody body;

    if(isEmpty(responseData.body())) {
        body = ResponseBody.create(MediaType.parse(contentType), "");
    } else {
        body = ResponseBody.create(MediaType.parse(contentType),
                Base64.decode(responseData.body()));
    }

    return new Response.Builder().headers(responseHeaders)
            .body(body).code(responseData.code()) .message("")
            .request(request).protocol(Protocol.HTTP_1_1).build();
  }

  // Rebuilds an obfuscated string from the encoded table.
  private static String decodeString(short length, short offset, byte startKey) {
    // The size is length + 12, and the first byte is 97 - 6 * startKey, kept to its low eight
    // bits. Each later byte adds the table entry from offset + 4 onward, plus 2. For example,
    // length -9 and startKey 5 give three bytes starting at 67.
    int position = offset;
    int size = length;
    position += 4;
    size += 12;
    int count = 0;
    int current = 97 - startKey * 6;
    byte[] out = new byte[size];
    while (true) {
      out[count] = (byte) current;
      if (++count == size) {
        return new String(out, 0);
      }
      byte delta = ENCODED_STRINGS[position];
      position++;
      current = current + delta + 2;
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so thrown is rethrown as it is, whether checked or not.
    throw (T) thrown;
  }
}
