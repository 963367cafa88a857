package unnamed;

/**
 * An answer of the payload-encryption handshake, with its status (a {@link HandshakeStatus} value).
 */
public class HandshakeResult {

    private int status;

    HandshakeResult(final int status) {
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }
}
