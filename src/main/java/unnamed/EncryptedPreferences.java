/*
 * Wraps a SharedPreferences so that each value is stored as a JSON-serialized EncryptedValue
 * string made by the Encryptor, while keys stay in plain text. Reads fetch the raw string from the
 * wrapped store, let Gson rebuild the EncryptedValue and have the Encryptor turn it back into the
 * requested type, returning the caller's default when the key is absent. Writes go through the
 * inner EncryptedEditor, which encrypts each value and collects it on one editor of the wrapped
 * store until commit or apply. A marker key, written encrypted as true, records that the existing
 * plain entries were already re-encrypted by migrate.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.entity.EncryptedValue;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps origin {@link SharedPreferences} to provide encryption and decryption of stored data.
 */
final class EncryptedPreferences implements SharedPreferences {

    /**
     * Read only by this class's decode; the messages and the marker key name are rebuilt from
     * fixed offsets into it, so changing a byte changes those strings, and a changed marker key
     * makes stores that were already migrated look unmigrated.
     */
    private static final byte[] data = new byte[]{10, -5, 72, -85, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -44, -19, -14, -2, 70, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -50, -32, 3, 10, -4, 8, 72, -50, -17, -14, 2, 70, -9, 33, -20, 8, -16, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 46, -34, -2, 8, 33, -40, 12, -14, -6, 10, -3, 16, 2};
    /**
     * After migration this store holds each value as a JSON string, whatever type it was written
     * with, which is why every typed getter reads it with getString.
     */
    private final SharedPreferences preferences;
    private final Encryptor encryptor;
    private final Gson gson;

    /**
     * Values can only be read back through an Encryptor that builds the same password as the one
     * that wrote them; the Gson instance only converts EncryptedValue to and from JSON.
     */
    public EncryptedPreferences(final SharedPreferences sharedPreferences, final Encryptor encryptor) {
        preferences = sharedPreferences;
        this.encryptor = encryptor;
        gson = new Gson();
    }

    /**
     * @hide
     */
    @Override
    public Map<String, ?> getAll() {
        // Listing all entries is refused because the stored values are encrypted JSON rather than
        // the types callers expect; migrate calls getAll on the wrapped store directly instead.
        throw new UnsupportedOperationException(decode((byte) (data[26] - 1), (byte) (data[27] - 1), data[12]).intern());
    }

    /**
     * @hide
     */
    @Nullable
    @Override
    public String getString(final String key, final String defValue) {
        // Passing null as the default to the wrapped store tells a missing key, which returns
        // defValue with no decryption, apart from a stored value. A value whose decryption throws
        // a GeneralSecurityException also yields defValue, through the Encryptor.
        final String encryptedValue = preferences.getString(key, null);
        if (encryptedValue == null) {
            return defValue;
        } else {
            return encryptor.decryptString(gson.fromJson(encryptedValue, EncryptedValue.class), defValue);
        }
    }

    /**
     * @hide
     */
    @Nullable
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        // String sets are refused because each key holds a single encrypted string; the editor
        // refuses to write them too.
        throw new UnsupportedOperationException(decode(data[5], (byte) (data[5] | 41), data[12]).intern());
    }

    /**
     * @hide
     */
    @Override
    public int getInt(final String key, final int defValue) {
        final String encryptedValue = preferences.getString(key, null);
        if (encryptedValue == null) {
            return defValue;
        } else {
            // The decrypted text is parsed with Integer.parseInt, so this reads values written by
            // putInt or copied by migrate from an int, whose toString text parses back; the long
            // and float getters work the same way with their own parser.
            return encryptor.decryptInt(gson.fromJson(encryptedValue, EncryptedValue.class), defValue);
        }
    }

    /**
     * @hide
     */
    @Override
    public long getLong(final String key, final long defValue) {
        final String encryptedValue = preferences.getString(key, null);
        if (encryptedValue == null) {
            return defValue;
        } else {
            return encryptor.decryptLong(gson.fromJson(encryptedValue, EncryptedValue.class), defValue);
        }
    }

    /**
     * @hide
     */
    @Override
    public float getFloat(final String key, final float defValue) {
        final String encryptedValue = preferences.getString(key, null);
        if (encryptedValue == null) {
            return defValue;
        } else {
            return encryptor.decryptFloat(gson.fromJson(encryptedValue, EncryptedValue.class), defValue);
        }
    }

    /**
     * @hide
     */
    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        final String encryptedValue = preferences.getString(key, null);
        if (encryptedValue == null) {
            return defValue;
        } else {
            // Boolean.parseBoolean gives true only for the text true, ignoring case, so any other
            // decrypted text reads as false rather than as defValue.
            return encryptor.decryptBoolean(gson.fromJson(encryptedValue, EncryptedValue.class), defValue);
        }
    }

    /**
     * @hide
     */
    @Override
    public boolean contains(final String key) {
        // Keys are stored unencrypted, so presence is checked on the wrapped store without
        // decrypting anything.
        return preferences.contains(key);
    }

    /**
     * @hide
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // Listeners are attached to the wrapped store, so they are told the plain key names that
        // change there.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * @hide
     */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The marker is read through getBoolean with default false, so a missing marker, or one whose
     * decryption throws a GeneralSecurityException, asks for migration. Its key is decoded with
     * the same arguments as in migrate, and the two calls must stay equal.
     */
    public boolean needsMigration() {
        return !getBoolean(decode(data[0], data[5], data[5]).intern(), false);
    }

    /**
     * Migration is a process for encrypting all data that is already saved in the preferences,
     * we will encrypt all existing keys.
     */
    public void migrate() {
        //copy all keys to in-memory map
        final Map<String, String> originPreferences = new HashMap<>();
        // Entries are copied out first, each value turned into its toString text, so the writes
        // below never read the store they are rewriting; an int 5 becomes the text 5, which getInt
        // later parses back to 5.
        for (final Map.Entry<String, ?> entry : preferences.getAll()
                .entrySet()) {
            originPreferences.put(entry.getKey(), entry.getValue()
                    .toString());
        }
        //write encrypted data to origin preferences
        final EncryptedEditor mirovelEditor = new EncryptedEditor();
        // The marker and all re-encrypted entries go into one editor, so the single commit below
        // writes them as one batch.
        mirovelEditor.putBoolean(decode(data[0], data[5], data[5]).intern(), true);
        for (final Map.Entry<String, String> entry : originPreferences.entrySet()) {
            mirovelEditor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so the data is already migrated by the time
        // PreferencesFactory.open returns this wrapper.
        mirovelEditor.commit();
    }

    /**
     * @throws RuntimeException On cryptographic failure
     */
    @NonNull
    private String encryptToJson(@NonNull final String value) throws RuntimeException {
        // The GeneralSecurityException is wrapped unchecked so the Editor put methods, whose
        // signatures declare no checked exceptions, can call this; other exceptions from encrypt
        // pass through as they are.
        try {
            return gson.toJson(encryptor.encrypt(value));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @hide
     */
    @Override
    public Editor edit() {
        // Each call returns a new EncryptedEditor holding its own editor of the wrapped store.
        return new EncryptedEditor();
    }

    /**
     * Builds a string of 42 - size characters: the first character code is 105 - shift * 21 and
     * each next one is the previous minus data[offset] plus one, with offset starting at 79 -
     * start and rising by one per character. Each code is cast to a byte, and the deprecated
     * String(byte[], int) constructor with high byte 0 maps it to a char from 0 to 255.
     */
    private static String decode(final short size, final int start, final short shift) {
        final byte[] value = new byte[42 - size];
        int i = 0;
        int currentOrdinal = 105 - shift * 21;
        int dataOffset = 78 - start;
        while (true) {
            value[i] = (byte) currentOrdinal;
            dataOffset++;
            i++;
            if (i == value.length) {
                return new String(value, 0);
            }
            currentOrdinal = currentOrdinal - data[dataOffset] + 1;
        }
    }

    /**
     * As an inner class each instance reaches the enclosing wrapper's preferences and
     * encryptToJson; every put stores a JSON string, whatever the value's type.
     */
    public final class EncryptedEditor implements Editor {

        /**
         * Read only by this class's own decode, which uses its own offsets and formula.
         */
        private static final byte[] data = new byte[]{108, 96, 5, 16, -19, 0, -9, 84, -66, -8, 12, -17, 1, 84, -67, -10, 11, -13, 84, -77, 0, -4, 85, -86, 9, -2, 8, 76, -86, 15, -10, 13, 73, -50, -32, 3, 10, -4, 8, 72, -50, -17, -14, 2, 70};
        private static int seed = 148;
        private SharedPreferences.Editor sharedPreferencesEditor;

        /**
         * The wrapped editor is fetched once here, and every method of this instance adds to it.
         */
        public EncryptedEditor() {
            sharedPreferencesEditor = EncryptedPreferences.this.preferences.edit();
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor putString(final String key, final String value) {
            sharedPreferencesEditor.putString(key, encryptToJson(value));
            return this;
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor putStringSet(final String key, final Set<String> values) {
            // Refused like getStringSet, since a set has no single text form to encrypt.
            throw new UnsupportedOperationException(decode(data[5], data[5], data[5]).intern());
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor putInt(final String key, final int value) {
            // Numbers and booleans are stored as their toString text so the getters can parse them
            // back; an int 42 is encrypted as the text 42.
            sharedPreferencesEditor.putString(key, encryptToJson(Integer.toString(value)));
            return this;
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor putLong(final String key, final long value) {
            sharedPreferencesEditor.putString(key, encryptToJson(Long.toString(value)));
            return this;
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor putFloat(final String key, final float value) {
            sharedPreferencesEditor.putString(key, encryptToJson(Float.toString(value)));
            return this;
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor putBoolean(final String key, final boolean value) {
            sharedPreferencesEditor.putString(key, encryptToJson(Boolean.toString(value)));
            return this;
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor remove(final String key) {
            // Removing needs no encryption, since keys are stored in plain text.
            sharedPreferencesEditor.remove(key);
            return this;
        }

        /**
         * @hide
         */
        @Override
        public EncryptedEditor clear() {
            sharedPreferencesEditor.clear();
            return this;
        }

        /**
         * @hide
         */
        @Override
        public boolean commit() {
            // Nothing reaches the store until commit or apply, which both hand over to the wrapped
            // editor; commit blocks and reports success, apply does not.
            return sharedPreferencesEditor.commit();
        }

        /**
         * @hide
         */
        @Override
        public void apply() {
            sharedPreferencesEditor.apply();
        }

        /**
         * Same scheme as the outer decode but with 42 - 2 * size characters, first code 84 - 3 *
         * start and first read offset 4 - 3 * shift, each next code being the previous minus
         * data[offset] plus one.
         */
        private static String decode(final byte size, final short start, final byte shift) {
            final byte[] value = new byte[42 - 2 * size];
            int i = 0;
            int currentOrdinal = 84 - 3 * start;
            int dataOffset = 3 - 3 * shift;
            while (true) {
                dataOffset++;
                value[i] = (byte) currentOrdinal;
                if (i == value.length - 1) {
                    return new String(value, 0);
                }
                i++;
                currentOrdinal = currentOrdinal - data[dataOffset] + 1;
            }
        }
    }
}
