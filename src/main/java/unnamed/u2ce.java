package unnamed;

/**
 * The handshake answers that carry no body: a conflict, a session gone, or any other failure.
 */
final class u2ce extends if_ {

    private u2ce(final int status) {
        super(status);
    }

    static if_ ˎ() {
        return new u2ce(u141d.VALUE_2);
    }

    static if_ ˏ() {
        return new u2ce(u141d.VALUE_3);
    }

    static if_ ᐝ() {
        return new u2ce(u141d.VALUE_4);
    }
}
