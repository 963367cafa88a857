package unnamed;

/**
 * A handshake request: the client's identifier and the value of this step, hex.
 */
final class u2cb {

    private final String user;
    private final String value;

    u2cb(final String user, final String value) {
        this.user = user;
        this.value = value;
    }
}
