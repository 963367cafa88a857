package unnamed;

/**
 * The app's PGP key pair: the secret key ring, protected by a password, and the public key ring,
 * both encoded; kept as JSON in the app's storage.
 */
public final class PgpKeyPair {

    private final byte[] secretKey;
    private final byte[] publicKey;

    public PgpKeyPair(final byte[] secretKey, final byte[] publicKey) {
        this.secretKey = secretKey;
        this.publicKey = publicKey;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
