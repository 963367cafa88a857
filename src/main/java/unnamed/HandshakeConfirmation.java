package unnamed;

/**
 * The server's second handshake answer: its evidence message M2, hex.
 */
final class HandshakeConfirmation extends HandshakeResult {

    private String evidence;

    HandshakeConfirmation() {
        super(0);
    }

    String getEvidence() {
        return evidence;
    }
}
