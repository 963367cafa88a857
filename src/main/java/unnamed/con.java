package unnamed;

import java.security.SecureRandom;

/**
 * Makes random strings of letters and digits, such as an authorization request's state.
 */
public final class con {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = u2c8.ˊ().ˋ();

    public String ˊ(final int length) {
        final StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
