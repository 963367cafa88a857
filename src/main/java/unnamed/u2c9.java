package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's settings for the SDK, read once from the meta-data of the app's manifest: the
 * application key and the switches of the HTTP client, each off unless the app turns it on.
 */
public final class u2c9 {

    static final String APPLICATION_KEY = "mirovel.application_key";
    static final String CONDITIONAL_INTERCEPTOR = "mirovel.conditional_interceptor";
    static final String PLAIN_INTERCEPTOR = "mirovel.plain_interceptor";
    static final String FULL_HTTP_LOGGING = "mirovel.full_http_logging";
    static final String CONDITIONAL_REQUEST = "mirovel.conditional_request";

    private static u2c9 instance;

    private final Bundle settings;

    private u2c9(final Bundle settings) {
        this.settings = settings == null ? new Bundle() : settings;
    }

    public static void ˊ(final Context context) throws PackageManager.NameNotFoundException {
        final ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        instance = new u2c9(info.metaData);
    }

    public static u2c9 ˊ() {
        return instance;
    }

    public String ˋ() {
        return settings.getString(APPLICATION_KEY);
    }

    public Boolean ˎ() {
        return settings.getBoolean(CONDITIONAL_INTERCEPTOR);
    }

    public Boolean ˏ() {
        return settings.getBoolean(PLAIN_INTERCEPTOR);
    }

    public Boolean ʻ() {
        return settings.getBoolean(FULL_HTTP_LOGGING);
    }

    public Boolean ʼ() {
        return settings.getBoolean(CONDITIONAL_REQUEST);
    }
}
