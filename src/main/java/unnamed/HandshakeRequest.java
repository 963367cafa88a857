package unnamed;

/**
 * A handshake request: the client's identifier and the value of this step, hex.
 */
final class HandshakeRequest {

    private final String user;
    private final String value;

    HandshakeRequest(final String user, final String value) {
        this.user = user;
        this.value = value;
    }
}
