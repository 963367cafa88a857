package unnamed;

/**
 * The server's second handshake answer: its evidence message M2, hex.
 */
final class u2cf extends if_ {

    private String evidence;

    u2cf() {
        super(0);
    }

    String ˋ() {
        return evidence;
    }
}
