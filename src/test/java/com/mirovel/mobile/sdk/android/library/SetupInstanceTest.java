package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;


import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.OkClientBuilder;

@RunWith(RobolectricTestRunner.class)
public class SetupInstanceTest {

    @Test
    public void setupInstanceJoinsTheSdkOnThePinnedKeystore() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final MirovelClientConfigModel config = TestHost.config(app, TestHost.serverUrl());
        final MirovelClient client = MirovelClient.setupInstance(app, config);
        assertSame(client, MirovelClient.getInstance());
        assertSame(config, client.getConfigModel());
        assertSame(app, client.getContext());
        assertNotNull(client.getRetrofitClient());
    }

    @Test
    public void aKeystoreHashMismatchEndsInSecurityException() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try {
            new OkClientBuilder().pinCertificate(app.getResources(), R.raw.pinning, "00");
            fail();
        } catch (final SecurityException expected) {
        }
    }
}
