/*
 * Encrypts strings into EncryptedValue objects and decrypts them back, turning the decrypted text
 * into strings, ints, longs, floats or booleans. Each encryption draws a 16-byte salt and a
 * block-sized IV from generateBytes, derives a key from a password built from the client config
 * and the device id, and stores salt, IV and iteration count next to the ciphertext. Decryption
 * rebuilds the same password and derives the key again from the stored salt and count, so values
 * are read back with the key they were written with only while the four password inputs stay the
 * same. Byte generation and key derivation go through classes loaded by ReflectionHelper, and
 * cipher, charset and algorithm names come from the local decode.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptedValue;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Provide simple API for cryptographic operations over given {@link String}.
 */
final class Encryptor {

    /**
     * Read only by decode; the cipher, key derivation algorithm and charset names are rebuilt from
     * it at fixed offsets.
     */
    private static final byte[] data = new byte[]{71, -107, 38, 24, 0, 13, 24, -12, -5, -15, 35, -21, 0, -2, 19, -34, 4, 7, -17, 29, -28, -18, -4, -1, -6, -6, 6, -5, -15};
    /**
     * Only used for new values; decrypt takes the count stored in each EncryptedValue, so changing
     * this keeps older values readable.
     */
    private static int ITERATIONS = 1000;
    private final Context context;
    private final MirovelClientConfigModel config;

    public Encryptor(@NonNull final MirovelClientConfigModel configModel, @NonNull final Context context) {
        config = configModel;
        this.context = context;
    }

    /**
     * @throws GeneralSecurityException On cryptographic failure
     */
    @NonNull
    public EncryptedValue encrypt(@NonNull final String value)
        throws GeneralSecurityException {
        try {
            final byte[] plainTextBytes = toBytes(value);
            final byte[] saltBytes = generateBytes(16);
            final char[] passwordChars = buildPassword();
            final Key secret = deriveKey(passwordChars, saltBytes, ITERATIONS);
            final Cipher cipher = Cipher.getInstance(decode(data[4], data[4], (byte) (data[4] + 3)).intern());
            final byte[] iv = generateBytes(cipher.getBlockSize());
            final IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivParams);
            final byte[] cipherText = cipher.doFinal(plainTextBytes);
            // Salt and iteration count travel with the ciphertext because decrypt needs them to
            // derive the same key again.
            return new EncryptedValue(cipherText, ivParams.getIV(), saltBytes, ITERATIONS);
        } catch (final Throwable e) {
            // passes the original exception on unchanged, checked ones included
            throw rethrow(e);
        }
    }

    /**
     * Only a GeneralSecurityException becomes defaultValue; decrypt rethrows anything else
     * unchanged, so other failures reach the caller.
     */
    public String decryptString(@NonNull final EncryptedValue encryptedData, final String defaultValue) {
        try {
            return decrypt(encryptedData);
        } catch (GeneralSecurityException e) {
            return defaultValue;
        }
    }

    /**
     * Same pattern as decryptString with the text parsed by the type's parse method; the editor
     * writes it with Integer.toString, so a stored 42 parses back to 42.
     */
    public int decryptInt(@NonNull final EncryptedValue encryptedData, final int defaultValue) {
        try {
            return Integer.parseInt(decrypt(encryptedData));
        } catch (GeneralSecurityException e) {
            return defaultValue;
        }
    }

    public long decryptLong(@NonNull final EncryptedValue encryptedData, final long defaultValue) {
        try {
            return Long.parseLong(decrypt(encryptedData));
        } catch (GeneralSecurityException e) {
            return defaultValue;
        }
    }

    public float decryptFloat(@NonNull final EncryptedValue encryptedData, final float defaultValue) {
        try {
            return Float.parseFloat(decrypt(encryptedData));
        } catch (GeneralSecurityException e) {
            return defaultValue;
        }
    }

    public boolean decryptBoolean(@NonNull final EncryptedValue encryptedData, final boolean defaultValue) {
        try {
            return Boolean.parseBoolean(decrypt(encryptedData));
        } catch (GeneralSecurityException e) {
            return defaultValue;
        }
    }

    /**
     * @throws GeneralSecurityException On cryptographic failure
     */
    @NonNull
    private String decrypt(@NonNull final EncryptedValue encryptedPayload)
        throws GeneralSecurityException {
        try {
            final char[] passwordChars = buildPassword();
            final byte[] salt = encryptedPayload.getSalt();
            final int iterations = encryptedPayload.getIterations();
            final Key secret = deriveKey(passwordChars, salt, iterations);
            // Must build the same cipher name as encrypt, since values written there are read
            // here.
            final Cipher cipher = Cipher.getInstance(decode(data[4], data[4], (byte) (data[4] + 3)).intern());
            // The IV comes from the stored value, not from generateBytes, because decryption must
            // reuse the one used for encryption.
            final IvParameterSpec ivParams = new IvParameterSpec(encryptedPayload.getIv());
            cipher.init(Cipher.DECRYPT_MODE, secret, ivParams);
            final byte[] plaintext = cipher.doFinal(encryptedPayload.getCipherText());
            return fromBytes(plaintext);
        } catch (final Throwable e) {
            // passes the original exception on unchanged, checked ones included
            throw rethrow(e);
        }
    }

    /**
     * Produces {@code size} bytes with the generator that is looked up by name.
     */
    private static byte[] generateBytes(final int size) throws Throwable {
        final Object generator;
        try {
            // Two reflective calls: a static no-argument method returns a generator object, then a
            // same-named instance method taking an int returns that many bytes. Reflection wraps
            // an exception thrown by the invoked method in an InvocationTargetException, so
            // getCause rethrows the method's own exception.
            generator = ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca").invoke(null);
        } catch (final Throwable e) {
            throw e.getCause();
        }
        try {
            return (byte[]) ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca", int.class).invoke(generator, size);
        } catch (final Throwable e) {
            throw e.getCause();
        }
    }

    /**
     * Derives the 128 bit key from the password with the helper that is looked up by name.
     */
    private static Key deriveKey(final char[] password, final byte[] salt, final int iterations) throws Throwable {
        // The decoded algorithm name goes to the helper along with the password, salt and
        // iteration count; as in generateBytes, getCause unwraps the helper's own exception.
        final String algorithm = decode(data[4], (byte) -data[18], (byte) (-data[18] + 5)).intern();
        try {
            return (Key) ReflectionHelper.loadClass("\u02bf")
                .getMethod("\u02ca", char[].class, byte[].class, int.class, String.class, int.class)
                .invoke(null, password, salt, iterations, algorithm, 128);
        } catch (final Throwable e) {
            throw e.getCause();
        }
    }

    /**
     * Concatenates app identifier, platform, device name and device id with no separator; a change
     * to any of them after values were written no longer derives the key those values were
     * encrypted with.
     */
    private char[] buildPassword() {
        final StringBuilder passwordBuilder = new StringBuilder();
        passwordBuilder.append(config.getAppIdentifier())
            .append(config.getAppPlatform())
            .append(config.getDeviceName())
            .append(DeviceIdProvider.getDeviceId(context));
        return passwordBuilder.toString()
            .toCharArray();
    }

    /**
     * @throws GeneralSecurityException On cryptographic failure
     */
    @NonNull
    private static byte[] toBytes(@NonNull final String value)
        throws GeneralSecurityException {
        try {
            // toBytes and fromBytes decode the same charset name, so a round trip returns the
            // original text; an unsupported name is rethrown as GeneralSecurityException, which
            // the decrypt methods turn into their default.
            return value.getBytes(decode((byte) -data[23], (byte) -data[9], data[23]).intern());
        } catch (final UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * @throws GeneralSecurityException On cryptographic failure
     */
    @NonNull
    private static String fromBytes(@NonNull final byte[] bytes)
        throws GeneralSecurityException {
        try {
            return new String(bytes, decode((byte) -data[23], (byte) -data[9], data[23]).intern());
        } catch (final UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Builds a string of 20 - start characters: the first code is 20 * shift + 65 and each next
     * one the previous minus data[offset] minus one, with offset starting at skip + 5 and rising
     * by one per character; codes become chars through bytes with high byte 0.
     */
    private static String decode(final int shift, final int start, final int skip) {
        final byte[] value = new byte[20 - start];
        int i = -1;
        int currentOrdinal = 20 * shift + 65;
        int dataOffset = skip + 4;
        while (true) {
            i++;
            value[i] = (byte) currentOrdinal;
            dataOffset++;
            if (i == value.length - 1) {
                return new String(value, 0);
            }
            currentOrdinal = (currentOrdinal - data[dataOffset]) - 1;
        }
    }

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(e); the cast to T is
     * erased at run time, so the caught Throwable is thrown as it is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
