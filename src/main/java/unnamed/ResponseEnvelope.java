package unnamed;

import java.util.Map;

/**
 * A response as it comes back out of the encrypted tunnel: status code, headers and the Base64 body.
 */
final class ResponseEnvelope {

    private int code;
    private Map<String, String> headers;
    private String body;

    int code() {
        return code;
    }

    Map<String, String> headers() {
        return headers;
    }

    String body() {
        return body;
    }
}
