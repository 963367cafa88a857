/*
 * Reacts to a connectivity broadcast by reading the current network state. When connected, it
 * restarts the heartbeat alarm chain with that state; otherwise it stops the chain.
 */
package com.mirovel.mobile.sdk.android.library.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.NetworkState;

public class NetworkChanged extends BroadcastReceiver {

    // Encoded string table, read by decode()
    private static final byte[] ENCODED_STRINGS = {78, -10, 37, -93, -26, -18, -6, 5, -6, 4, 72, -70, -15, -2, -3, 6, -1, -20, 12,
            -2, -26, -18, -6, 5, -6, 4, 72, -71, -8, -13, 13, -15, -2, -3, 6, -1, -20, 12, -2, -26, -18, -6, 5, -6, 4,
            37, -40, 4, -16, 4, -1, -2};

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final NetworkState connection = new NetworkState(context);

        if (connection.isConnected()) {
            Log.d(decode((byte) (ENCODED_STRINGS[16] + 1), (byte) (ENCODED_STRINGS[16] + 1), (byte) (ENCODED_STRINGS[16] + 1)).intern(),
                    decode((byte) (ENCODED_STRINGS[16] + 1), (byte) -ENCODED_STRINGS[16], (byte) ((byte) -ENCODED_STRINGS[16] | 0x22)).intern());
            // start itself cancels any earlier chain and picks the interval from the connection
            // type, so repeated broadcasts do not stack alarms.
            GCMHeartbeatFixer.start(context, connection);
            return;
        }

        Log.d(decode((byte) (ENCODED_STRINGS[16] + 1), (byte) (ENCODED_STRINGS[16] + 1), (byte) (ENCODED_STRINGS[16] + 1)).intern(),
                decode((byte) (ENCODED_STRINGS[16] + 1), (byte) -ENCODED_STRINGS[13], (byte) ((byte) -ENCODED_STRINGS[13] | 0x11)).intern());
        GCMHeartbeatFixer.stop(context);
    }

    /**
     * Produces 3 * length + 14 bytes starting from 78 - 3 * first. Position starts at 38 - start
     * and is incremented before each write, so the first table byte read is at index 39 - start;
     * each next byte is the previous minus that entry minus 3.
     */
    private static String decode(final int first, final int length, final byte start) {
        final int size = 3 * length + 14;
        int position = 38 - start;
        int index = 0;
        int value = 78 - 3 * first;
        final byte[] out = new byte[size];
        while (true) {
            position++;
            out[index++] = (byte) value;
            if (index == size) {
                return new String(out, 0);
            }
            value = value - ENCODED_STRINGS[position] - 3;
        }
    }
}
