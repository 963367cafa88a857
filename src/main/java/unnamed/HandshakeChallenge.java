package unnamed;

/**
 * The server's first handshake answer: the salt and its public value B, both hex.
 */
final class HandshakeChallenge extends HandshakeResult {

    private String salt;
    private String serverPublic;

    HandshakeChallenge() {
        super(0);
    }

    String getSalt() {
        return salt;
    }

    String getServerPublic() {
        return serverPublic;
    }
}
