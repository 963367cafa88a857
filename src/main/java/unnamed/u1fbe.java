package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Keeps a client secret the server marks as encrypted under the application key: ˋ encrypts it
 * for storage, ˊ gives it back.
 */
public final class u1fbe {

    private u1fbe() {
    }

    public static String ˊ(final String storedSecret) throws GeneralSecurityException {
        return new String(CryptoUtils.decrypt(u2c9.ˊ().ˋ(), CryptoUtils.fromHex(storedSecret)), StandardCharsets.UTF_8);
    }

    public static String ˋ(final String secret) throws GeneralSecurityException {
        return CryptoUtils.toHex(CryptoUtils.encrypt(u2c9.ˊ().ˋ(), secret.getBytes(StandardCharsets.UTF_8)));
    }
}
