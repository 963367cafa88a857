package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * The id the device registers under: the platform's id for this app on this device.
 */
public final class DeviceIdProvider {

    private DeviceIdProvider() {
    }

    public static String getDeviceId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
