package unnamed;

/**
 * The handshake answers that carry no body: a conflict, a session gone, or any other failure.
 */
final class HandshakeFailure extends HandshakeResult {

    private HandshakeFailure(final int status) {
        super(status);
    }

    static HandshakeResult conflict() {
        return new HandshakeFailure(HandshakeStatus.CONFLICT);
    }

    static HandshakeResult gone() {
        return new HandshakeFailure(HandshakeStatus.GONE);
    }

    static HandshakeResult failure() {
        return new HandshakeFailure(HandshakeStatus.FAILURE);
    }
}
