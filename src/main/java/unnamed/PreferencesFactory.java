/*
 * Holds one Encryptor built by init and hands it to each EncryptedPreferences that open creates,
 * so init must run before the first open. open wraps the app-private preferences file of the given
 * name and, when its marker is missing, re-encrypts the existing plain entries before returning
 * it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

/**
 * Create {@link EncryptedPreferences} instances using internal state to properly init them using {@link Encryptor}.
 */
public final class PreferencesFactory {

    private static final byte[] data = new byte[]{117, -98, 69, 79, 33, -4, 6, -14, -6, 0, 12, -83, 86, -23, 17, -84, 77, 0, 4, -85, 72, 4, -6, 10, -12, -9, 10, -4, 16, -22, -2, -69, 86, -15, 10, -13, -73, 72, 4, -6, 10, -77, 0, -10, 76, -9, 14, -13, 6, -12};
    /**
     * Shared by all wrappers opened after init; calling init again affects only later opens.
     */
    private static Encryptor encryptor;

    public static void init(@NonNull final MirovelClientConfigModel configModel, @NonNull final Context context) {
        encryptor = new Encryptor(configModel, context);
    }

    public static EncryptedPreferences open(@NonNull final Context context, @NonNull final String name) {
        if (encryptor == null) {
            // Without init there is no Encryptor to derive keys, so open fails at once.
            throw new IllegalStateException(decode(data[9], data[9], data[9]).intern());
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        final EncryptedPreferences encryptedPreferences = new EncryptedPreferences(sharedPreferences, encryptor);
        // Migration runs synchronously here, so the returned wrapper already holds encrypted
        // values.
        if (encryptedPreferences.needsMigration()) {
            encryptedPreferences.migrate();
        }
        return encryptedPreferences;
    }

    /**
     * Builds 47 - skip * 3 characters: the first code is 80 - symbolOrdinal * 4 and each next one
     * the previous plus data[offset] plus one, with offset starting at 4 - shift * 4.
     */
    private static String decode(final byte symbolOrdinal, final int shift, final int skip) {
        int currentOrdinal = 80 - symbolOrdinal * 4;
        int i = 0;
        int dataOffset = 4 - shift * 4;
        final byte[] value = new byte[47 - skip * 3];
        while (true) {
            value[i++] = (byte) currentOrdinal;
            if (i == value.length) {
                return new String(value, 0);
            }
            currentOrdinal = currentOrdinal + data[dataOffset++] + 1;
        }
    }
}
