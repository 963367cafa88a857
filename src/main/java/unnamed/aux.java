package unnamed;

/**
 * The server's first handshake answer: the salt and its public value B, both hex.
 */
final class aux extends if_ {

    private String salt;
    private String serverPublic;

    aux() {
        super(0);
    }

    String ˋ() {
        return salt;
    }

    String ˎ() {
        return serverPublic;
    }
}
