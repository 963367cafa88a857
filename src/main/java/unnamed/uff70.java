package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A snapshot of the device's network: whether it is connected, and whether through a mobile
 * network.
 */
public final class uff70 {

    private final NetworkInfo network;

    public uff70(final Context context) {
        network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public boolean ˊ() {
        return network != null && network.isConnected();
    }

    public boolean ˋ() {
        return ˊ() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
