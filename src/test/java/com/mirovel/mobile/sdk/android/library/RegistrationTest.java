/*
 * Checks dynamic client registration and validation against the test server. The registered
 * client's secret must not appear in plain text in any shared-preferences file, a replaced
 * application key makes registration end in the invalid-application callback, and repeated
 * validation failures end in the loop callback. The key is swapped through the Robolectric package
 * metadata before TestHost.setup, and one Outcome object serves as both registration and
 * validation handler.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirovel.mobile.sdk.android.library.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.model.ValidationLoopHandler;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

import unnamed.u1fbe;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * registrationError and validationError both yield "error", so a test that sees "error" cannot
     * tell which flow failed.
     */
    private static final class Outcome implements DynamicClientRegistrationHandler, ValidationLoopHandler {
        volatile String result;

        @Override
        public void registrationSuccess() {
            result = "registered";
        }

        @Override
        public void registrationError() {
            result = "error";
        }

        @Override
        public void registrationErrorBadRequest() {
            result = "bad request";
        }

        @Override
        public void registrationErrorInvalidApplication() {
            result = "invalid application";
        }

        @Override
        public void validationSuccess() {
            result = "valid";
        }

        @Override
        public void validationError() {
            result = "error";
        }

        @Override
        public void validationErrorInvalidApplication() {
            result = "invalid application";
        }

        @Override
        public void validationErrorInvalidClient() {
            result = "invalid client";
        }

        @Override
        public void validationErrorUnsupportedOS() {
            result = "unsupported os";
        }

        @Override
        public void validationLoopDetected() {
            result = "loop";
        }
    }

    /**
     * Tests call TestHost.setup after this, so the new key is in place before the client is built.
     */
    private static void useApplicationKey(final String key) {
        final Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("mirovel.application_key", key);
    }

    @Test
    public void theRegisteredClientIsNotKeptAsPlainText() throws Exception {
        TestHost.signIn("1234");
        final String secret = ServiceLocator.getClientRegistrar().getRegisteredClient().getSecret();
        // Reads every shared-preferences file of the app as raw text; at least one must exist, or
        // the loop would pass without checking anything.
        final File[] preferences = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs").listFiles();
        assertTrue(preferences.length > 0);
        for (final File file : preferences) {
            assertFalse(file.getName(), new String(Files.readAllBytes(file.toPath())).contains(secret));
        }
        // Two calls on the same secret must return unequal values.
        assertNotEquals(u1fbe.ˋ(secret), u1fbe.ˋ(secret));
    }

    @Test
    public void aWrongApplicationKeyEndsInInvalidApplication() throws Exception {
        useApplicationKey("0f0e0d0c0b0a09080706050403020100");
        TestHost.setup();
        final Outcome outcome = new Outcome();
        ServiceLocator.getClientRegistrar().registerClient(outcome);
        TestHost.await(() -> outcome.result != null);
        assertEquals("invalid application", outcome.result);
        // A failed registration leaves the registrar unregistered.
        assertFalse(ServiceLocator.getClientRegistrar().isRegistered());
    }

    @Test
    public void validationChecksTheApplicationKeyAndStopsALoop() throws Exception {
        TestHost.signIn("1234");
        // Sign-in registered with the configured key first; only validation runs with the replaced
        // one.
        useApplicationKey("0f0e0d0c0b0a09080706050403020100");
        TestHost.setup();
        final Outcome outcome = new Outcome();
        // Four validations in a row each end in invalid application; result is cleared each round
        // so await waits for the new callback instead of seeing the old value.
        for (int i = 0; i < 4; i++) {
            outcome.result = null;
            ServiceLocator.getClientRegistrar().validateClient(outcome);
            TestHost.await(() -> outcome.result != null);
            assertEquals("invalid application", outcome.result);
        }
        // The fifth call is not awaited, so the loop callback must fire before validateClient
        // returns.
        ServiceLocator.getClientRegistrar().validateClient(outcome);
        assertEquals("loop", outcome.result);
    }
}
