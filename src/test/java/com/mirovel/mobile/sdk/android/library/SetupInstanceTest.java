package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import retrofit.client.Request;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupInstanceTest {

    @Test
    public void setupInstanceJoinsTheSdkOnThePinnedKeystore() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final MirovelClientConfigModel config = TestHost.config(app, TestHost.serverUrl());
        final MirovelClient client = MirovelClient.setupInstance(app, config);
        assertSame(client, MirovelClient.getInstance());
        assertSame(config, client.getConfigModel());
        assertSame(app, client.getContext());
        final Response response = client.getRetrofitClient().execute(new Request("GET", TestHost.serverUrl()
                + "/oauth/client/challenge", Collections.emptyList(), null));
        assertEquals(200, response.getStatus());
    }

    /** Runs first (the SDK builds its HTTP client once per process), so the wrong hash reaches the pinning. */
    @Test
    public void aKeystoreHashMismatchEndsInSecurityException() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final MirovelClientConfigModel config = TestHost.config(app, TestHost.serverUrl());
        config.setKeyStoreHash("00");
        try {
            MirovelClient.setupInstance(app, config);
            fail();
        } catch (final SecurityException expected) {
        }
    }
}
