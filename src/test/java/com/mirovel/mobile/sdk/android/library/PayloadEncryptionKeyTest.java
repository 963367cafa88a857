/*
 * Checks that once the server demands payload encryption, a client set up with a different
 * application key cannot complete the encryption handshake, so a plain profile call fails with an
 * IOException.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PayloadEncryptionKeyTest {

    @Test
    public void aWrongApplicationKeyFailsTheHandshakeWithAnIOException() throws Exception {
        PayloadEncryptionTest.signInAndDemandEncryption();
        final Application app = RuntimeEnvironment.getApplication();
        // The key is replaced only after signInAndDemandEncryption has run, so the sign-in itself
        // used the configured key.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("mirovel.application_key", "0f0e0d0c0b0a09080706050403020100");
        final MirovelClient client = TestHost.setup();
        try {
            // fail() is reached only if the call returns normally; the IOException caught below is
            // the passing outcome.
            TestHost.standIn(client, "GET", "/profile", null);
            fail();
        } catch (final IOException expected) {
        }
    }
}
