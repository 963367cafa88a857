/*
 * Robolectric tests of authorization: a full sign-in with a PIN that survives a restart, the
 * rejection of a tampered redirect, and how StringConverter reads bodies.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;
import unnamed.StringConverter;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {

    @Test
    public void authorizeRegistersTheClientStoresTheTokenUnderAPinAndKnowsTheUser() throws Exception {
        final MirovelClient client = TestHost.setup();
        final Recorder recorder = new Recorder();
        client.authorize(TestHost.SCOPES, recorder);
        // The flow waits for a PIN, and entering it lets the authorization finish and report to
        // the recorder.
        TestHost.enterPin("1234");
        TestHost.await(() -> recorder.result != null);
        assertEquals("success", recorder.result);
        assertTrue(ServiceLocator.getClientRegistrar().isRegistered());
        assertTrue(client.isRegistered());
        assertEquals("alice", client.getUser().getSub());

        // A new start of the app validates the stored client and unlocks the token with the PIN.
        final MirovelClient restarted = TestHost.setup();
        assertTrue(ServiceLocator.getClientRegistrar().isRegistered());
        final Recorder again = new Recorder();
        restarted.authorize(TestHost.SCOPES, again);
        TestHost.enterPin("1234");
        TestHost.await(() -> again.result != null);
        assertEquals("success", again.result);
        // After the second run the token manager holds a non-empty access token.
        assertTrue(ServiceLocator.getAuthorizationFlowController().isAvailable());
        assertFalse(ServiceLocator.getTokenManager().getAccessToken().isEmpty());
    }

    @Test
    public void aRedirectWithAnotherStateOrNoCodeIsRejected() throws Exception {
        final MirovelClient client = TestHost.setup();
        // A one-slot array, so the handler lambda can store the redirect.
        final Uri[] redirect = new Uri[1];
        // the browser's redirect, kept instead of handed to the SDK
        client.setMirovelURLHandler(uri -> redirect[0] = TestHost.Browser.redirectOf(client, uri));
        final Recorder recorder = new Recorder();
        client.authorize(TestHost.SCOPES, recorder);
        TestHost.await(() -> redirect[0] != null);
        final String code = redirect[0].getQueryParameter("code");
        final String state = redirect[0].getQueryParameter("state");
        // Keeps the redirect's scheme, host and path without its query, so each case rebuilds the
        // query from scratch.
        final Uri.Builder base = redirect[0].buildUpon().clearQuery();

        // A state one character off from the one sent must be answered with invalid state, even
        // though the code is genuine.
        client.handleAuthorizationCallback(base.build().buildUpon().appendQueryParameter("code", code)
                .appendQueryParameter("state", state + "x").build());
        assertEquals("invalid state", recorder.result);
        // The right state without any code ends in the generic error.
        client.handleAuthorizationCallback(base.build().buildUpon().appendQueryParameter("state", state).build());
        assertEquals("error", recorder.result);
    }

    /** The JWKS arrives through StringConverter. */
    @Test
    public void aBodyIsReadInItsDeclaredCharsetAndAFailedReadIsAnError() throws Exception {
        // é is outside ASCII, so the text only round-trips if the converter honours the UTF-16
        // charset named in the content type.
        final String jwks = "{\"keys\":[{\"kid\":\"cl\u00e9\"}]}";
        assertEquals(jwks, ((String) new StringConverter().fromBody(new TypedByteArray("application/json; charset=UTF-16",
                jwks.getBytes(StandardCharsets.UTF_16)), String.class)).trim());
        try {
            // A body whose stream fails on reading; the converter must turn the IOException into a
            // ConversionException.
            new StringConverter().fromBody(new TypedByteArray("application/json", new byte[0]) {
                @Override
                public InputStream in() throws IOException {
                    throw new IOException("connection reset");
                }
            }, String.class);
            // Reached only if no exception was thrown.
            fail();
        } catch (final ConversionException expected) {
        }
    }
}
