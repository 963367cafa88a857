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
public final class SrpHandshakeClient extends SRP6Client {

    private final byte[] identity;
    private final byte[] password;
    private String salt;
    private BigInteger sessionKey;

    private SrpHandshakeClient(final String keyData, final char[] password) {
        init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest(), new SecureRandom());
        this.identity = keyData.getBytes();
        this.password = new String(password).getBytes();
    }

    static SrpHandshakeClient create(final String keyData, final char[] password) {
        return new SrpHandshakeClient(keyData, password);
    }

    String clientPublicValue() {
        a = selectPrivateValue();
        A = g.modPow(a, N);
        return A.toString(16);
    }

    String clientEvidence(final HandshakeChallenge challenge) throws CryptoException {
        salt = challenge.getSalt();
        x = SRP6Util.calculateX(digest, N, CryptoUtils.fromHex(salt), identity, password);
        calculateSecret(new BigInteger(challenge.getServerPublic(), 16));
        return calculateClientEvidenceMessage().toString(16);
    }

    void verifyServer(final HandshakeConfirmation confirmation) throws CryptoException {
        if (!verifyServerEvidenceMessage(new BigInteger(confirmation.getEvidence(), 16))) {
            throw new CryptoException("server evidence does not match");
        }
    }

    SrpHandshakeClient complete(final HandshakeConfirmation confirmation) throws CryptoException {
        sessionKey = calculateSessionKey();
        return this;
    }

    public String getSessionKey() {
        return sessionKey.toString();
    }

    public String getSalt() {
        return salt;
    }
}
