/*
 * Stand-in for Google Play services' ConnectionResult (the services app on the device is not
 * served as a jar): the result codes MirovelClient.isPushNotificationEnabled reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
