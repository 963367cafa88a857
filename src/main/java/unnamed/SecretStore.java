package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores secrets in a {@link KeyStoreWrapper} protected by a key kept in
 * preferences obtained through {@link PreferencesFactory}.
 */
public final class SecretStore
{
    private KeyStoreWrapper keyStore = null;
    private Context context = null;
    /**
     * Each operation re-derives the wrapping key from preferences through getOrCreateKey, so
     * clearing those preferences makes existing entries unreadable.
     */
    private final CryptoUtils helper;

    private static final byte[] ENCODED = {
        90, -52, -5, -87, 12, -27, -6, -22, 8, 1, -7, 21, -31, -25, 8, -6, -17, 8, -19, 6, 15, -32, -1, 1, -14, 9,
        -3, -23, -2, 4, -16, -10, 33, -23, -20, -5, 6, -10, 2, -17
    };

    /**
     * Creates a SecretStore instance.
     *
     * @param  context
     *         to retrieve "secrets" from
     */
    public SecretStore(final Context context)
    {
        this.keyStore = new KeyStoreWrapper(context);
        this.context = context;

        this.helper = new CryptoUtils();
    }

    /**
     * Will read data from KeyStoreWrapper and decrypt it.
     *
     * @param  password
     *         password to retrieve the data with
     *
     * @return data from keystore
     *
     * @throws GeneralSecurityException
     *         crypto problems
     */
    public final String read(final char[] password) throws GeneralSecurityException
    {
        final byte fourth = ENCODED[4];
        final SecretKey encryptionKey = this.keyStore.get(decode((byte) (fourth - 1),
                ENCODED[29],
                (byte) -ENCODED[21]).intern(), getOrCreateKey(this.context));

        // KeyStoreWrapper.get also returns null when loading fails or the key is wrong. Those
        // cases are read as "no data" rather than as errors.
        if (encryptionKey == null)
        {
            return ""; /* No data stored */
        }

        // The payload is carried as the raw bytes of a secret key entry, so it is recovered from
        // getEncoded.
        return CryptoUtils.toHex(CryptoUtils.decrypt(CryptoUtils.deriveKey(password, this.context), encryptionKey.getEncoded()));
    }

    /**
     * Will write data to KeyStoreWrapper but will encrypt it first.
     *
     * @param  password
     *         to write data with
     * @param  data
     *         to write into keystore
     *
     * @throws GeneralSecurityException
     *         thrown if anything fishy happens during the crypto operations involved
     *         when writing into the keystore.
     */
    public final void write(final char[] password, final String data) throws GeneralSecurityException
    {
        // The bytes become key material of a SecretKeySpec. No cipher is applied in this method.
        final byte[] cryptoNonce = CryptoUtils.encrypt(CryptoUtils.deriveKey(password, this.context), CryptoUtils.fromHex(data));

        final byte fourth = ENCODED[4];
        final SecretKeySpec encryptionKey =
                new SecretKeySpec(cryptoNonce, decode(ENCODED[11],
                        (byte) (fourth + 1),
                        (byte) (ENCODED[9] - 1)).intern());

        // Every write goes to the same alias and overwrites the previous entry. Keystore failures
        // are only logged, so write can return without persisting anything.
        this.keyStore.put(decode((byte) (fourth - 1),
                ENCODED[29],
                (byte) -ENCODED[21]).intern(), encryptionKey, getOrCreateKey(this.context));
    }

    /**
     * Removes the entire {@code Context} keystore entry.
     */
    public final void remove() throws KeyStoreException
    {
        final byte fourth = ENCODED[4];
        this.keyStore.remove(decode((byte) (fourth - 1),
                ENCODED[29],
                (byte) -ENCODED[21]).intern(), getOrCreateKey(this.context));
    }

    /**
     * Returns true if {@code Context} is in SecretStore.
     *
     * @return true if there is data stored in secret store
     */
    public final boolean contains() throws Exception
    {
        // Returns false both when no entry exists and when the keystore cannot be loaded.
        return this.keyStore.get(decode((byte) (ENCODED[4] - 1),
                ENCODED[29],
                (byte) -ENCODED[21]).intern(), getOrCreateKey(this.context)) != null;
    }


    /**
     * Obtains the stored symmetric key from the preferences and returns it
     * or creates a new one.
     *
     * @param  context
     *         to generate key for.
     * @return symmetric key for KeyStore operations.
     */
    @SuppressLint("CommitPrefEdits")
    private static SecretKeySpec getOrCreateKey(final Context context)
    {
        final byte[] keyData;
        final byte ninth = ENCODED[9];

        final SharedPreferences prefs = PreferencesFactory.open(context,
                decode((byte) (ninth - 1),
                        (byte) (ninth - 1),
                        ENCODED[32]).intern());
        final String storedKey = prefs.getString(decode((byte) -ENCODED[18],
                (byte) -ENCODED[10],
                (byte) 18).intern(), null);

        // The key persists across calls. Only the first use generates one: 20 bytes,
        // Base64-encoded into preferences.
        if (storedKey != null)
        {
            keyData = Base64.decode(storedKey, Base64.DEFAULT);
        }
        else
        {
            /* No key found, generate one */
            keyData = CryptoUtils.randomBytes(20);

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(decode((byte) -ENCODED[18],
                    (byte) -ENCODED[10],
                    (byte) 18).intern(), new String(Base64.encode(keyData, Base64.DEFAULT)));
            // commit writes synchronously, so the key is stored before it protects anything.
            editor.commit();
        }

        return new SecretKeySpec(keyData, decode(ENCODED[11],
                (byte) (ENCODED[4] + 1),
                (byte) (ninth - 1)).intern());
    }

	/**
	 * The output is 16 - off bytes long. It starts at size + 82, and each next value subtracts
	 * ENCODED[++off2] and 5.
	 */
	private static String decode(int key, int off, int size) {
		int value = size + 82;
		byte[] out = new byte[16 - off];
		int off2 = 24 - key;
		for (int i = 0; ; i++) {
			out[i] = (byte) value;
			if (i == out.length-1)
				break;
			value = value - ENCODED[++off2] - 5;
		}
		return new String(out, 0);
	}
}
