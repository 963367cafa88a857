package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A snapshot of the device's network: whether it is connected, and whether through a mobile
 * network.
 */
public final class NetworkState {

    private final NetworkInfo network;

    public NetworkState(final Context context) {
        network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public boolean isConnected() {
        return network != null && network.isConnected();
    }

    public boolean isMobile() {
        return isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
