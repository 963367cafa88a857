/*
 * Keeps a KeyStore in memory and persists it as a Base64 string in ClientStorage under the entry
 * name. get, put and remove each call load first. On first use, load either opens the stored
 * keystore with the password, or creates and saves an empty one when nothing is stored. After one
 * successful load, later calls reuse the in-memory store, and put and remove write the whole store
 * back. Failures are logged and become false or null rather than exceptions.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper around a {@link KeyStore} that is persisted in storage.
 */
public final class KeyStoreWrapper
{
    /**
     * Set only after a successful load, and never reset, so later calls skip reloading even with a
     * different name or password.
     */
    private boolean loaded = false;
    /**
     * Replaced with a fresh instance on every load that gets past the storage check.
     */
    private KeyStore keyStore;

    private final ClientStorage storage;
    private static final byte[] ENCODED = {
        15, 111, -86, 111, 1, 9, -2, -2, -5, 5, 22, -18, 2, -15, 13, -15, 33, -33, 5, -3, 13, -9, -8, -18, 2, -15, 13, -15, 33,
		-33, 5, -3, 13
    } ;

    /* seed for the log tag */
    private static int tagSeed = 188;

    /**
     * Constructor.
     *
     * @param  context
     *         constructs storage from context
     */
    public KeyStoreWrapper(final Context context)
    {
        // The storage name and keystore type both come from decode, and the storage name is
        // derived from ENCODED[4] minus 1 for all three arguments.
        final byte fourth = ENCODED[4];
        this.storage = new ClientStorage(context, decode((byte) (fourth - 1),
                (byte) (fourth - 1),
                (byte) (fourth - 1)).intern());

        try
        {
            this.keyStore = KeyStore.getInstance(decode((short) 45,
                    (short) 17,
                    ENCODED[0]).intern());
        }
        catch (KeyStoreException e)
        {
            // If the type is unavailable the warning is logged and keyStore stays null until load
            // assigns a new instance. The tag argument is tagSeed & 0x5F, which is 188 & 95 = 28,
            // the same at every log call.
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
    }

    /**
     * Will initialize keystore.
     *
     * @return true if everything went fine
     */
    private boolean initKeyStore()
    {
        try
        {
            // Loading with a null stream creates an empty keystore, which store and setEntry
            // require before use.
            this.keyStore.load(null, null);
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (IOException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }

        return false;
    }

    /**
     * Writes the keystore to storage.
     *
     * @param  context
     *         identifier for KeyStoreWrapper
     * @param  password
     *         to secure data with
     *
     * @return true if everything went fine
     */
    private boolean save(final String context, final SecretKeySpec password)
    {
        try
        {
            final ByteArrayOutputStream encodedKeyStore = new ByteArrayOutputStream();
            // The password bytes become a String in the default charset and then chars; get, put
            // and load repeat this exact conversion, so the same password opens the saved store.
            this.keyStore.store(encodedKeyStore, new String(password.getEncoded()).toCharArray());
            encodedKeyStore.close();

            /*
			 * The storage holds strings, so the keystore is
			 * transformed into Base64 first.
			 */
            this.storage.put(context, Base64.encodeToString(encodedKeyStore.toByteArray(),
                    Base64.DEFAULT));

            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (IOException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (KeyStoreException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }

        return false;
    }

    /**
     * Retrieves secret from keystore.
     *
     * @param  context
     *         to retrieve crypto key from
     * @param  password
     *         to decrypt key with
     *
     * @return Crypto key
     */
    public final SecretKey get(final String context, final SecretKeySpec password)
    {
        // The result of load is not checked, so get proceeds with whatever keyStore currently
        // holds.
        load(context, password);
        final SecretKey key;

        try
        {
            final KeyStore.SecretKeyEntry entry =
                    (KeyStore.SecretKeyEntry) this.keyStore.getEntry(context,
                            new KeyStore.PasswordProtection(new String(password.getEncoded()).toCharArray()));

            // A missing entry under this name yields null, which callers read as no stored secret.
            if (entry == null)
            {
                return null;
            }

            key = entry.getSecretKey();
        }
        catch (Exception e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
            return null;
        }

        return key;
    }

    /**
     * Persists secret in the keystore.
     *
     * @param  context
     *         to store the secret key for
     * @param  secret
     *         to store in keystore
     * @param  password
     *         to protect the secret in the keystore
     */
    public final void put(final String context, final SecretKeySpec secret, final SecretKeySpec password)
    {
        load(context, password);

        final KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secret);
        try
        {
            // setEntry replaces any existing entry with the same name. The whole store is then
            // written back under that name, protected by the same password.
            this.keyStore.setEntry(context, entry,
                    new KeyStore.PasswordProtection(new String(password.getEncoded()).toCharArray()));
            save(context, password);
        }
        catch (KeyStoreException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
    }

    /**
     * Will remove secret from keystore.
     *
     * @param context the secret identifier
     * @param password password to protect the secret
     */
    public final void remove(final String context, final SecretKeySpec password)
    {
        load(context, password);

        try
        {
            // The deletion is made persistent by saving the entire store afterwards.
            this.keyStore.deleteEntry(context);
            save(context, password);
        }
        catch (KeyStoreException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
    }

    /**
     * Loads contained KeyStore into memory from storage.
     *
     * @param  context
     *         to be used
     * @param  password
     *         to use
     *
     * @return true if everything went okay
     */
    private boolean load(final String context, final SecretKeySpec password)
    {
        if (this.loaded)
        {
            /* We already loaded the keystore. */
            return true;
        }

        // When nothing is stored yet, an empty keystore is created and saved first, so the read
        // below finds data under this name.
        if (!this.storage.contains(context))
        {
            /* No keystore available! */
            initKeyStore();
            save(context, password);
        }

        try
        {
            // A missing value falls back to an empty string before Base64 decoding.
            final byte[] encodedKeyStore = Base64.decode(this.storage.get(context, ""), Base64.DEFAULT);
            final InputStream is = new ByteArrayInputStream(encodedKeyStore);

            this.keyStore = KeyStore.getInstance(decode((short) 45,
                    (short) 17,
                    ENCODED[0]).intern());
            // With a wrong password this throws IOException, which is logged; loaded stays false,
            // so the next call tries again.
            this.keyStore.load(is, new String(password.getEncoded()).toCharArray());

            is.close();

            this.loaded = true;
            return true;
        }
        catch (KeyStoreException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (IOException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.w(decode((byte) (tagSeed & 0x5F),
                    (short) 19,
                    (byte) 7).intern(), e.getMessage());
        }

        return false;
    }

	/**
	 * Builds a string of 18 - size bytes. The first byte is 111 - seed, and each next byte
	 * subtracts ENCODED entries starting at index off+4. For example, size 10 gives 8 bytes, and
	 * off 2 starts the reads at ENCODED[6].
	 */
	private static String decode(short seed, short off, byte size) {
		byte[] out = new byte[18 - size];
		int value = 111 - seed;
		int off2 = off + 4;
		for (int i = 0; ; i++) {
			out[i] = (byte) value;
			if (i == out.length-1)
				break;
			value += -ENCODED[off2++];
		}
		return new String(out, 0);
	}
}
