package unnamed;

/**
 * An answer of the payload-encryption handshake, with its status (a {@link u141d} value).
 */
public class if_ {

    private int status;

    if_(final int status) {
        this.status = status;
    }

    public final int ˊ() {
        return status;
    }
}
