/*
 * Runs a full payload-encryption job against the test server in one test. A signed-in client is
 * switched to required encryption, a client token is requested through the tunnel, and the
 * server's handshake and tunnelled counters are read back after each phase. The phases depend on
 * order, since each counter check adds to the totals of the phase before.
 * signInAndDemandEncryption is also used by PayloadEncryptionKeyTest to reach the same starting
 * state.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.broadcastreceiver.PayloadEncryptionSessionCleaner;
import com.mirovel.mobile.sdk.android.library.handlers.RequestCallback;
import com.mirovel.mobile.sdk.android.library.interceptor.InstallationFlagStore;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

/**
 * The SDK builds its HTTP client, and with it the payload-encryption flag store, once per process
 * (one process per test class), so the job runs as one test and the wrong key in another class.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadEncryptionTest {

    /**
     * Turns whichever token callback fires into a string; volatile so the thread polling in
     * TestHost.await sees the value the callback wrote.
     */
    private static final class Outcome implements RequestCallback {
        volatile String result;

        public void requestSuccess() { result = "success"; }
        public void requestError() { result = "error"; }
        public void requestErrorInvalidApplication() { result = "invalid application"; }
        public void requestErrorInvalidGrant(final int counterValue) { result = "invalid grant"; }
        public void requestErrorInvalidGrantType() { result = "invalid grant type"; }
        public void requestErrorInvalidRequest() { result = "invalid request"; }
        public void requestErrorInvalidScope() { result = "invalid scope"; }
        public void requestErrorNotAuthenticated() { result = "not authenticated"; }
        public void requestErrorTooManyPinFailures() { result = "too many"; }
        public void requestErrorUnauthorizedClient() { result = "unauthorized client"; }
    }

    /**
     * Starts client authentication for TestHost.SCOPES and blocks until a callback has set the
     * outcome, returning "success" or the label of the error.
     */
    private static String clientToken() throws Exception {
        final Outcome outcome = new Outcome();
        ServiceLocator.getTokenManager().authenticateClient(TestHost.SCOPES, outcome);
        TestHost.await(() -> outcome.result != null);
        return outcome.result;
    }

    /**
     * Encryption is turned off before sign-in so the sign-in runs without it, then turned on for
     * the calls that follow.
     */
    static MirovelClient signInAndDemandEncryption() throws Exception {
        // A fresh client from TestHost.setup sends the switch, since no signed-in client exists
        // yet.
        TestHost.standIn(TestHost.setup(), "POST", "/stand-in/require-encryption", "on=false");
        final MirovelClient client = TestHost.signIn("1234");
        TestHost.standIn(client, "POST", "/stand-in/require-encryption", "on=true");
        return client;
    }

    @Test
    public void aTokenRequestGoesThroughTheTunnelAndTheCleanedSessionIsNegotiatedAgain() throws Exception {
        final MirovelClient client = signInAndDemandEncryption();
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals("success", clientToken());
        assertNotNull(ServiceLocator.getTokenManager().getClientAccessToken());
        // A new InstallationFlagStore, not the SDK's own instance, reports the flag as set, so the
        // flag is read back from the app's storage.
        assertTrue(new InstallationFlagStore(app).isFlagSet());
        // One handshake so far; the tunnelled count grows by two in each phase below, to 4 and
        // then 6.
        assertEquals("handshakes=1 tunnelled=2", TestHost.standIn(client, "GET", "/stand-in/encryption", null));

        // A tunnel answer that fails is closed before the call fails.
        final boolean[] closed = new boolean[1];
        // The body wraps an empty buffer whose close() sets the flag, so the assertion below can
        // tell whether the failed answer was released.
        TestHost.answerNext(null, 500, ResponseBody.create(null, 0, Okio.buffer(new ForwardingSource(new Buffer()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        })));
        try {
            TestHost.standIn(client, "GET", "/profile", null);
            fail();
        } catch (final IOException expected) {
        }
        assertTrue(closed[0]);

        // Takes the intent of the cleanup alarm the SDK scheduled, so the receiver can be run
        // directly instead of waiting for the alarm.
        final Intent cleanup = Shadows.shadowOf(Shadows.shadowOf((android.app.AlarmManager) app.getSystemService(
                android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation).getSavedIntent();
        // Running the cleaner drops the session, so the next token request needs a second
        // handshake.
        new PayloadEncryptionSessionCleaner().onReceive(app, cleanup);
        assertEquals("success", clientToken());
        // Compared with the first phase, one more handshake and two more tunnelled requests.
        assertEquals("handshakes=2 tunnelled=4", TestHost.standIn(client, "GET", "/stand-in/encryption", null));

        // A session the server no longer knows (410) is negotiated again; retries stop at three.
        TestHost.standIn(client, "POST", "/stand-in/forget-sessions", "always=false");
        assertEquals("success", clientToken());
        // The handshake count reaching 3 shows the forgotten session was negotiated again and the
        // requests then went through.
        assertEquals("handshakes=3 tunnelled=6", TestHost.standIn(client, "GET", "/stand-in/encryption", null));

        // A query goes through the tunnel as it was written, its escapes kept.
        final Uri redirect = TestHost.Browser.redirectOf(client, Uri.parse(TestHost.serverUrl() + "/oauth/authorize?client_id="
                + ServiceLocator.getClientRegistrar().getRegisteredClient().getIdentifier() + "&redirect_uri=exampleapp%3A%2F%2Fcb&scope=profile&state=a%26b"));
        assertEquals("a&b", redirect.getQueryParameter("state"));

        // always=true makes every session unknown, so renegotiation never holds and the call ends
        // in an IOException.
        TestHost.standIn(client, "POST", "/stand-in/forget-sessions", "always=true");
        try {
            TestHost.standIn(client, "GET", "/profile", null);
            fail();
        } catch (final IOException expected) {
        }
    }
}
