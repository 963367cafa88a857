/*
 * Schedules a single alarm one hour ahead, and when it fires, resets the payload-encryption
 * session held by ServiceLocator. Each schedule call uses the same request code with
 * FLAG_CANCEL_CURRENT, so a later call replaces the pending alarm and restarts the hour.
 */
package com.mirovel.mobile.sdk.android.library.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import java.util.concurrent.TimeUnit;

/**
 * Alarm-driven receiver that resets the payload-encryption session one hour after schedule().
 */
public class PayloadEncryptionSessionCleaner extends BroadcastReceiver {

    // Encoded string table, read by decode()
    private static final byte[] ENCODED_STRINGS = {35, -102, 33, -37, 8, -14, 14, -8};

  /**
   * Requires a completed MirovelClient.setupInstance; otherwise getInstance() returns null and
   * this throws NullPointerException.
   */
  public static void schedule() {
        final Context context = MirovelClient.getInstance().getContext();
        final Intent intent = new Intent(context, PayloadEncryptionSessionCleaner.class);
        // The decoded service name's result is cast to AlarmManager.
        final AlarmManager alarmMgr = (AlarmManager)context.getSystemService(decode((short) -1).intern());
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // ELAPSED_REALTIME does not wake the device, so the reset can come later than the hour if
        // the device sleeps.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(60), alarmIntent);
      }

      @Override
    public void onReceive(final Context context, final Intent intent) {
        // Performs only the reset and arms no new alarm; another reset needs another schedule
        // call.
        ServiceLocator.getPayloadEncryptionSession().reset();
      }

    /**
     * Always yields five bytes, starting at 97. With position pre-incremented from start + 4, each
     * next byte adds ENCODED_STRINGS[position] + 3; the only caller passes -1, which reads indices
     * 4 to 7.
     */
    private static String decode(final short start) {
        int position = start + 4;
        int index = 0;
        int value = 97;
        final byte[] out = new byte[5];
        while (true) {
            position++;
            out[index++] = (byte) value;
            if (index == 5) {
                return new String(out, 0);
            }
            value = value + ENCODED_STRINGS[position] + 3;
        }
    }

} // class block end
