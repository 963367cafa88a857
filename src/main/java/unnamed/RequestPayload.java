package unnamed;

import java.util.Map;

/**
 * A request as it travels inside the encrypted tunnel: path with query, method, headers, the
 * Base64 body and a random request id.
 */
final class RequestPayload {

    private final String path;
    private final String method;
    private final Map<String, String> headers;
    private final String body;
    private final String id;

    RequestPayload(final String path, final String method, final Map<String, String> headers, final String body,
                   final String id) {
        this.path = path;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.id = id;
    }
}
