/*
 * Drives the SDK's broadcast receivers by hand on Robolectric: NetworkChanged and
 * GCMHeartbeatFixer for the heartbeat alarm, and PayloadEncryptionSessionCleaner for the session
 * reset. Connectivity is faked through the shadow ConnectivityManager, each receiver is called
 * with the intent it would get, and the outcome is read from the shadow AlarmManager's next
 * scheduled alarm and its delay from now.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.mirovel.mobile.sdk.android.library.broadcastreceiver.GCMHeartbeatFixer;
import com.mirovel.mobile.sdk.android.library.broadcastreceiver.NetworkChanged;
import com.mirovel.mobile.sdk.android.library.broadcastreceiver.PayloadEncryptionSessionCleaner;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static ShadowAlarmManager alarms(final Context context) {
        return Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Sets the active network the SDK sees; a disconnected one gets both detailed and coarse state
     * DISCONNECTED.
     */
    private static void network(final Context context, final int type, final boolean connected) {
        final NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Delay in milliseconds from now to the next alarm; it throws a NullPointerException when none
     * is scheduled, so call it only where an alarm is expected.
     */
    private static long delayOfNextAlarm(final Context context) {
        return alarms(context).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void theHeartbeatRunsOnlyWhileEnrolledAndConnectedAndIsShorterOnAMobileNetwork() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        network(app, ConnectivityManager.TYPE_WIFI, true);
        new NetworkChanged().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Before enrollment even a connected Wi-Fi network schedules nothing.
        assertNull("not enrolled", alarms(app).peekNextScheduledAlarm());

        assertEquals("enrolled", MobileAuthenticationTest.enroll(TestHost.signIn("1234")));

        new NetworkChanged().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 600000 ms is ten minutes on Wi-Fi; the 180000 ms below is three minutes on a mobile
        // network.
        assertEquals(600000, delayOfNextAlarm(app));
        network(app, ConnectivityManager.TYPE_MOBILE, true);
        new NetworkChanged().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(180000, delayOfNextAlarm(app));

        // the alarm re-arms itself with the delay it carries
        final Intent fired = Shadows.shadowOf(alarms(app).peekNextScheduledAlarm().operation).getSavedIntent();
        // Clearing the schedule first means the alarm found next can only come from
        // GCMHeartbeatFixer, not the one just fired.
        alarms(app).getScheduledAlarms().clear();
        new GCMHeartbeatFixer().onReceive(app, fired);
        // The fixer receives no network change, so the 180000 ms here comes from the intent it was
        // handed.
        assertEquals(180000, delayOfNextAlarm(app));

        network(app, ConnectivityManager.TYPE_MOBILE, false);
        new NetworkChanged().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Losing the network removes the heartbeat alarm entirely.
        assertNull("disconnected", alarms(app).peekNextScheduledAlarm());
    }

    @Test
    public void theCleanerResetsThePayloadSessionAnHourAfterItIsScheduled() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // setup runs first, since schedule() takes no arguments and works from what setup has put
        // in place.
        TestHost.setup();
        PayloadEncryptionSessionCleaner.schedule();
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // 3600000 ms is one hour from now.
        assertEquals(3600000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        new PayloadEncryptionSessionCleaner().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());
        // After the receiver runs, the session reports that a new handshake is needed.
        assertEquals(true, ServiceLocator.getPayloadEncryptionSession().isHandshakeNeeded());
    }
}
