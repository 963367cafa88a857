/*
 * Checks session operations of a signed-in MirovelClient against the test server: logout makes the
 * server reject the old access token, disconnect leaves the client unregistered, changePin stores
 * the refresh token under the new PIN, three wrong PINs unregister the client, and isPinValid
 * reports which PIN rule an input breaks. PIN prompts are answered through TestHost.enterPin in
 * the order the SDK asks, and the stored refresh token is compared by reading it back under each
 * PIN.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The remaining attempts go into the string, so the test can follow the count from 2 to 1 to
     * too many.
     */
    private static final class ChangePin implements MirovelChangePinHandler {
        volatile String result;

        @Override
        public void changePinSuccess() {
            result = "success";
        }

        @Override
        public void changePinError() {
            result = "error";
        }

        @Override
        public void changePinErrorInvalidPin(final int remainingAttempts) {
            result = "invalid pin, " + remainingAttempts + " left";
        }

        @Override
        public void changePinErrorTooManyPinFailures() {
            result = "too many";
        }
    }

    /** What the secure store gives back under a PIN: the refresh token, or the failure. */
    private static String read(final String pin) throws Exception {
        // A one-element array lets the anonymous handler pass its value out; read returns it right
        // after readData, so it relies on readData calling the handler before returning, else null
        // comes back.
        final String[] read = new String[1];
        ServiceLocator.getTokenManager().readData(pin.toCharArray(), new ReadDataHandler() {
            @Override
            public void readSuccess(final String refreshToken) {
                read[0] = refreshToken;
            }

            @Override
            public void readException(final Exception exception) {
                // Any exception maps to "failed", so a read under a wrong PIN never equals the
                // real token.
                read[0] = "failed";
            }
        });
        return read[0];
    }

    private static int profileStatus(final MirovelClient client, final String token) throws Exception {
        // Sends the request straight through the SDK's Retrofit client with a hand-built Bearer
        // header, so the status reflects what the server thinks of that exact token.
        return client.getRetrofitClient().execute(new retrofit.client.Request("GET", client.getConfigModel().getResourceBaseUrl()
                + "/profile", Collections.singletonList(new retrofit.client.Header("Authorization", "Bearer " + token)), null))
                .getStatus();
    }

    @Test
    public void logoutMakesTheServerForgetTheToken() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        final String token = ServiceLocator.getTokenManager().getAccessToken();
        // The token works before logout, so the 401 below can only come from logout.
        assertEquals(200, profileStatus(client, token));
        final String[] result = new String[1];
        client.logout(new MirovelLogoutHandler() {
            @Override
            public void logoutSuccess() {
                result[0] = "success";
            }

            @Override
            public void logoutError() {
                result[0] = "error";
            }
        });
        TestHost.await(() -> result[0] != null);
        assertEquals("success", result[0]);
        assertEquals(401, profileStatus(client, token));
    }

    @Test
    public void disconnectForgetsTheStoredToken() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        final boolean[] done = new boolean[1];
        client.disconnect(new MirovelDisconnectHandler() {
            @Override
            public void disconnectSuccess() {
                done[0] = true;
            }
        });
        TestHost.await(() -> done[0]);
        // Disconnect only reports success, so the check is that the client is no longer
        // registered.
        assertFalse(client.isRegistered());
    }

    @Test
    public void changePinMovesTheRefreshTokenToTheNewPin() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        final String refreshToken = read("1234");
        final ChangePin handler = new ChangePin();
        client.changePin(handler);
        // The first prompt takes the current PIN, the second the new one.
        TestHost.enterPin("1234");
        TestHost.enterPin("5678");
        TestHost.await(() -> handler.result != null);
        assertEquals("success", handler.result);
        assertEquals(refreshToken, read("5678"));
        // Under the old PIN the store no longer yields the token, whether the read fails or
        // returns something else.
        assertNotEquals(refreshToken, read("1234"));
    }

    @Test
    public void wrongCurrentPinsCountUpToTooManyFailures() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        final ChangePin handler = new ChangePin();
        client.changePin(handler);
        TestHost.enterPin("9999");
        TestHost.await(() -> handler.result != null);
        // The first wrong PIN leaves two attempts, so three are allowed in all.
        assertEquals("invalid pin, 2 left", handler.result);
        // Each round starts a new changePin and clears result so await waits for the fresh
        // callback.
        for (final String expected : new String[]{"invalid pin, 1 left", "too many"}) {
            handler.result = null;
            client.changePin(handler);
            TestHost.enterPin("9999");
            TestHost.await(() -> handler.result != null);
            assertEquals(expected, handler.result);
        }
        // The third failure also unregisters the client.
        assertFalse(client.isRegistered());
    }

    @Test
    public void isPinValidTellsTheDialogWhichRuleAPinBreaks() throws Exception {
        // Only setup is needed, since no sign-in is involved in checking a PIN's form.
        final MirovelClient client = TestHost.setup();
        final String[] told = new String[1];
        final MirovelPinValidationDialog dialog = new MirovelPinValidationDialog() {
            @Override
            public void pinTooShort(final int minimumLength) {
                told[0] = "too short";
            }

            @Override
            public void pinNotNumeric() {
                told[0] = "not numeric";
            }
        };
        assertTrue(client.isPinValid("1234".toCharArray(), dialog));
        // A valid PIN calls neither dialog method.
        assertEquals(null, told[0]);
        // An empty PIN breaks the length rule; "12a4" below has the length of "1234", so it breaks
        // only the digit rule.
        assertFalse(client.isPinValid(new char[0], dialog));
        assertEquals("too short", told[0]);
        assertFalse(client.isPinValid("12a4".toCharArray(), dialog));
        assertEquals("not numeric", told[0]);
    }
}
