package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6Util;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * The client side of the payload-encryption handshake (SRP-6a, RFC 5054 2048-bit group, SHA-256):
 * the identity is the key data of the session, the password the application key. Its public
 * value goes out first, the proof after the server's salt and public value, and the server's
 * proof is checked before the session key is taken.
 */
public final class u2cc extends SRP6Client {

    private final byte[] identity;
    private final byte[] password;
    private String salt;
    private BigInteger sessionKey;

    private u2cc(final String keyData, final char[] password) {
        init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest(), new SecureRandom());
        this.identity = keyData.getBytes();
        this.password = new String(password).getBytes();
    }

    static u2cc ˊ(final String keyData, final char[] password) {
        return new u2cc(keyData, password);
    }

    String ˊ() {
        a = selectPrivateValue();
        A = g.modPow(a, N);
        return A.toString(16);
    }

    String ˊ(final aux challenge) throws CryptoException {
        salt = challenge.ˋ();
        x = SRP6Util.calculateX(digest, N, u1d35.fromHex(salt), identity, password);
        calculateSecret(new BigInteger(challenge.ˎ(), 16));
        return calculateClientEvidenceMessage().toString(16);
    }

    void ˊ(final u2cf confirmation) throws CryptoException {
        if (!verifyServerEvidenceMessage(new BigInteger(confirmation.ˋ(), 16))) {
            throw new CryptoException("server evidence does not match");
        }
    }

    u2cc ˋ(final u2cf confirmation) throws CryptoException {
        sessionKey = calculateSessionKey();
        return this;
    }

    public String ˎ() {
        return sessionKey.toString();
    }

    public String ᐝ() {
        return salt;
    }
}
