/*
 * Eager singleton around one SecureRandom, created when the class loads; ˋ hands it out, and
 * ˊ(length) fills a new array of that many bytes.
 */
package unnamed;

import java.security.SecureRandom;

/**
 * The one SecureRandom the SDK draws its random bytes from.
 */
public final class u2c8 {

    private static final u2c8 INSTANCE = new u2c8();

    private final SecureRandom random = new SecureRandom();

    private u2c8() {
    }

    public static u2c8 ˊ() {
        return INSTANCE;
    }

    public SecureRandom ˋ() {
        return random;
    }

    public byte[] ˊ(final int length) {
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
