package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirovel.mobile.sdk.android.library.model.u141d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {

    @Test
    public void authorizeRegistersTheClientStoresTheTokenUnderAPinAndKnowsTheUser() throws Exception {
        final MirovelClient client = TestHost.setup();
        final Recorder recorder = new Recorder();
        client.authorize(TestHost.SCOPES, recorder);
        TestHost.enterPin("1234");
        TestHost.await(() -> recorder.result != null);
        assertEquals("success", recorder.result);
        assertTrue(u141d.ˊ().isRegistered());
        assertTrue(client.isRegistered());
        assertEquals("alice", client.getUser().getSub());

        // A new start of the app validates the stored client and unlocks the token with the PIN.
        final MirovelClient restarted = TestHost.setup();
        assertTrue(u141d.ˊ().isRegistered());
        final Recorder again = new Recorder();
        restarted.authorize(TestHost.SCOPES, again);
        TestHost.enterPin("1234");
        TestHost.await(() -> again.result != null);
        assertEquals("success", again.result);
        assertTrue(u141d.ᐝ().isAvailable());
        assertFalse(u141d.ˋ().getAccessToken().isEmpty());
    }
}
