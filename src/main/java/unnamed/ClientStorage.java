/*
 * Wraps one named SharedPreferences file, opened through PreferencesFactory by default or as a
 * plain private file when encrypted is false. Every write commits synchronously, and objects are
 * read back by parsing the stored string with Gson.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * A named preferences store, encrypted through PreferencesFactory unless asked to be plain.
 * Objects are kept as their Gson form.
 */
public final class ClientStorage {

    private final SharedPreferences preferences;

    public ClientStorage(final Context context, final String name) {
        this(context, name, true);
    }

    public ClientStorage(final Context context, final String name, final boolean encrypted) {
        preferences = encrypted ? PreferencesFactory.open(context, name)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void put(final String key, final String value) {
        // commit writes on the calling thread and returns once stored, rather than in the
        // background as apply would.
        preferences.edit().putString(key, value).commit();
    }

    public void put(final String key, final boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void put(final String key, final int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public String get(final String key) {
        return preferences.getString(key, null);
    }

    public String get(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean contains(final String key) {
        return preferences.contains(key);
    }

    public <T> T get(final String key, final Class<T> type) {
        // A missing key gives a null string, for which Gson returns null, so callers get null
        // rather than an exception.
        return new Gson().fromJson(get(key), type);
    }

    /**
     * Absent keys read as false.
     */
    public boolean getBoolean(final String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(final String key, final int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void remove(final String key) {
        preferences.edit().remove(key).commit();
    }
}
