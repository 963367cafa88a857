/*
 * Keeps a repeating alarm chain that fires a pair of broadcasts at intervals chosen from the
 * network type. start first stops any earlier chain, skips scheduling when enrollment is reported
 * false, and otherwise enables this receiver and arms an alarm whose intent carries the delay.
 * Each onReceive sends the two broadcasts and re-arms with the same delay, so the chain keeps
 * running until stop cancels the alarm and disables the component. Log tags, messages and
 * broadcast actions come from decode.
 */
package com.mirovel.mobile.sdk.android.library.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.EnrollmentManager;

import unnamed.NetworkState;

public class GCMHeartbeatFixer extends BroadcastReceiver {

    // Encoded string table, read by decode()
    private static final byte[] ENCODED_STRINGS = {22, -14, 64, 3, 8, -14, 0, 9, -8, -2, 40, -14, 0, 9, -4, 4, -8, -58, -1, -1, 4, 5,
            -16, 12, 3, -22, 10, 36, 9, -19, 0, 9, -4, 4, -8, -58, -1, -1, 28, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2,
            14, -20, 12, -83, 68, 8, -14, 0, 9, -8, -2, 24, 4, -8, -72, 82, -17, 4, -4, -2, 16, -10, -8, -2, -69, 86,
            -15, 10, -13, -73, 36, -8, 12, -8, 1, 4, -8, -72, 66, 11, -3, 2, -2, -2, -10, 8, 5, -85, 82, 0, -20, 18,
            -16, -70, 12, -14, 36, -3, -12, -73, 64, 19, -2, -13, -4, 8, 5, -12, -7, -3, 18, -12, 5, -2, -79, 77, 0, 4,
            -85, 64, 1, 16, -12, 12, -22, 18, -16, -70, 12, -14, 71, -4, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20,
            12, -83, 67, 4, 9, -19, 0, 9, -8, -2, -55, 28, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 67,
            4, 9, -19, 0, 9, -8, -2, 10, -12, 16, -6, 11, -3, -64, 56, 7, -1, -9, 4, -8, -56, 50, 12, -11, 13, -4, -7,
            -6, -55, 58, 4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5, -2, -65, 30, -11, 15, 11, -24, -4, -5, 16, 1, -19, 2,
            -5, 18, 32, -80, 72, 4, 5, -16, 12, -5, -10, 14, -85, 66, 11, -2, -1, -10, -3, 16, -12, 5, -2, -79, 12, -14,
            71, -4, -5, 16, 1, -19, 2, -5, 18, -85, 69, 2, 14, -20, 12, -83, 67, 4, 9, -19, 0, 9, -8, -2, 24, 4, -8,
            -72, 66, -3, 12, -12, 1, 6, -8, -2, -84, 72, 4, 5, -16, 12, 3, -22, 10, -5, 9, -6, 28, -5, 16, 1, -19, 2,
            -5, 18, -47, 34, 14, -20, 12, 11, -3, -64, 56, 7, -1, -9, 4, -8, -56, 50, 12, -11, 13, -4, -7, -6, -55, 58,
            4, 5, -16, 8, 5, -71, 50, 1, 16, -12, 5, -2, -65, 24, 12, -20, 10, -2, 19, -24, -4, -5, 16, 1, -19, 2, -5,
            18, 4, 9, -19, 0, 9, -8, -2};
    /**
     * Masked into a decode length argument in onReceive, so changing it changes that broadcast
     * action.
     */
    private static int encodingSeed = 233;

    /**
     * Delays are in minutes: 3 on a mobile network and 10 on other connections; start converts
     * them to milliseconds.
     */
    private static final int DEFAULT_ON_HEARTBEAT_DELAY = 3;
    private static final int MAX_ON_HEARTBEAT_DELAY = 10;

    public static void start(final Context context, final NetworkState netConn) {
        // Stopping first means two start calls never leave two alarms armed, and the receiver is
        // disabled until scheduling re-enables it.
        GCMHeartbeatFixer.stop(context);
        Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                decode(ENCODED_STRINGS[293], (short) (ENCODED_STRINGS[293] | 0x160), ENCODED_STRINGS[43]));

        // Return if the user has turned off the mirovel push notifications
        if (Boolean.FALSE.equals(EnrollmentManager.isEnrolled(context))) {
            Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                    decode((byte) -ENCODED_STRINGS[163], 263, ENCODED_STRINGS[204]));
            return;
        }

        final int physicalDelay;

        // For example, a mobile connection gives 3 minutes, so physicalDelay is 3 * 60000 = 180000
        // ms; no connection gives 0, which takes the else branch and schedules nothing.
        final int heartbeatDelay = !netConn.isConnected()
                // No live heartbeat when the device is not connected to a network.
                ? 0 : netConn.isMobile()
                ? DEFAULT_ON_HEARTBEAT_DELAY
                : MAX_ON_HEARTBEAT_DELAY;

        if ((physicalDelay = heartbeatDelay * 60000) > 0) {
            // The receiver is enabled before the alarm is set so the alarm's broadcast can be
            // delivered to it.
            GCMHeartbeatFixer.setEnabled(context, true);
            GCMHeartbeatFixer.schedule(context, physicalDelay);
            Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                    decode(ENCODED_STRINGS[45], 330, ENCODED_STRINGS[21]));
        } else {
            Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                    decode((byte) 44, 132, ENCODED_STRINGS[88]));
        }
    }

    public static void stop(final Context context) {
        Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                decode(ENCODED_STRINGS[195], 341, ENCODED_STRINGS[41]));
        GCMHeartbeatFixer.cancel(context);
        // Runs after cancel, so the component is disabled only once no alarm of this receiver
        // remains armed.
        GCMHeartbeatFixer.setEnabled(context, false);
        Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                decode(ENCODED_STRINGS[110], 204, ENCODED_STRINGS[21]));
    }

    private static void setEnabled(final Context context, final boolean enabled) {
        final ComponentName component = new ComponentName(context, GCMHeartbeatFixer.class);
        // Set the receiver active for (re)start and deactivate for stop
        final int componentState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // DONT_KILL_APP keeps the running process alive while the manifest component state
        // changes.
        context.getPackageManager().setComponentEnabledSetting(component, componentState, PackageManager.DONT_KILL_APP);

        Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                decode(ENCODED_STRINGS[0], 289, ENCODED_STRINGS[6]) + (enabled
                        ? decode(ENCODED_STRINGS[43], 364, ENCODED_STRINGS[317])
                        : decode(ENCODED_STRINGS[3], ENCODED_STRINGS[6], (byte) (ENCODED_STRINGS[6] | 0x21))));
    }

    private static void schedule(final Context context, final int delay) {
        // ELAPSED_REALTIME counts from boot and does not wake the device; the alarm fires at the
        // next wakeup after the time passes.
        final long time = SystemClock.elapsedRealtime() + delay;
        final Intent alarmIntent = GCMHeartbeatFixer.createIntent(context, delay);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                decode(ENCODED_STRINGS[6], (short) (ENCODED_STRINGS[6] | 0xb5), ENCODED_STRINGS[223]));
        // Request code 0 and an intent naming this receiver match the PendingIntent in cancel,
        // because extras are not compared; FLAG_CANCEL_CURRENT replaces any earlier one with this
        // delay extra.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME, time, pendingIntent);
        Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                decode(ENCODED_STRINGS[225], 308, ENCODED_STRINGS[204]) + (delay / 1000)
                        + decode(ENCODED_STRINGS[21], ENCODED_STRINGS[238], (byte) 48));
    }

    private static void cancel(final Context context) {
        // No delay extra is needed here, since PendingIntent matching ignores extras and this
        // intent still matches the scheduled one.
        final Intent alarmIntent = new Intent(context, GCMHeartbeatFixer.class);
        final AlarmManager alarmManager = GCMHeartbeatFixer.getAlarmManager(context);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
        Log.d(decode(ENCODED_STRINGS[23], (short) (ENCODED_STRINGS[23] | 0x33), ENCODED_STRINGS[15]),
                decode(ENCODED_STRINGS[4], (short) -ENCODED_STRINGS[296], ENCODED_STRINGS[204]));

    }

    private static AlarmManager getAlarmManager(final Context context) {
        return (AlarmManager) context.getSystemService(
                decode(ENCODED_STRINGS[6], (short) (ENCODED_STRINGS[6] | 0xb5), ENCODED_STRINGS[223]));
    }

    private static Intent createIntent(final Context context, final int delay) {
        final Intent intent = new Intent(context, GCMHeartbeatFixer.class);
        intent.putExtra(decode(ENCODED_STRINGS[3], 348, (byte) 38), delay);
        return intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The two broadcasts go out on every alarm, before rescheduling.
        context.sendBroadcast(new Intent(decode((byte) (encodingSeed & 0x3f), 177, ENCODED_STRINGS[236])));
        context.sendBroadcast(new Intent(decode((byte) 43, (short) -ENCODED_STRINGS[316], ENCODED_STRINGS[236])));
        // The delay travels in the intent's extra; a missing or zero value ends the chain because
        // nothing is rescheduled.
        final int delay = intent.getIntExtra(decode(ENCODED_STRINGS[3], 348, (byte) 38), 0);
        if (delay > 0) {
            GCMHeartbeatFixer.schedule(context, delay);
        }
    }

    /**
     * Produces length + 5 bytes. The first byte is first + 67; each following byte adds
     * ENCODED_STRINGS[position] + 1, with position starting at 368 - start. The result is
     * interned.
     */
    private static String decode(final byte length, final int start, final byte first) {
        final int size = length + 5;
        int position = 368 - start;
        int index = 0;
        int value = first + 67;
        final byte[] out = new byte[size];
        while (true) {
            out[index++] = (byte) value;
            if (index == size) {
                return new String(out, 0).intern();
            }
            value = value + ENCODED_STRINGS[position] + 1;
            position++;
        }
    }
}
