/*
 * Drives the SDK through a whole app session in a Robolectric test: setup, authorization with a
 * PIN, enrollment for mobile authentication, answering a push notification, a profile resource
 * call and logout, printing each outcome. Every step is asynchronous, so its handler writes a
 * recorder or the shared result slot and the test blocks in TestHost.await until that is filled.
 * The steps therefore run strictly one after another. The slot must be cleared to null before each
 * wait that depends on it, or the previous answer would end the wait at once.
 */
package com.mirovel.example;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.Recorder;
import com.mirovel.mobile.sdk.android.library.TestHost;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.helpers.ResourceHelperAbstract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The SDK's jobs as an app runs them, on the Robolectric host against the stand-in server; prints
 * what each call returned. Run with: mvn -q -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Single-element array so the anonymous handlers and lambdas can write to it while the
     * reference stays final; null means the current step has not answered yet.
     */
    private final String[] result = new String[1];

    /**
     * Returns once any handler has written result[0], so the caller must have set it to null
     * before starting the step it waits for.
     */
    private void waitForResult() throws InterruptedException {
        TestHost.await(() -> result[0] != null);
    }

    @Test
    public void run() throws Throwable {
        System.out.println("stand-in server: " + TestHost.serverUrl());
        final MirovelClient client = TestHost.setup();
        // Prints true only if the client returned by TestHost.setup is the same object the
        // singleton accessor hands out.
        System.out.println("setupInstance: " + (MirovelClient.getInstance() == client));

        final Recorder authorization = new Recorder();
        // Authorization asks for a PIN, which TestHost enters next as 2468; the wait then lasts
        // until the recorder has an outcome.
        client.authorize(new String[]{"profile"}, authorization);
        TestHost.enterPin("2468");
        TestHost.await(() -> authorization.result != null);
        System.out.println("authorize: " + authorization.result + ", registered: " + client.isRegistered());
        System.out.println("getUser: " + client.getUser().getSub() + " <" + client.getUser().getEmail() + ">");

        client.enrollForMobileAuthentication("push-registration-id", new String[]{"profile"}, new MirovelMobileAuthEnrollmentHandler() {
            public void enrollmentSuccess() { result[0] = "enrolled"; }
            public void enrollmentError() { result[0] = "error"; }
            public void enrollmentInvalidRequest() { result[0] = "invalid request"; }
            public void enrollmentInvalidClientCredentials() { result[0] = "invalid client"; }
            public void enrollmentDeviceAlreadyEnrolled() { result[0] = "device already enrolled"; }
            public void enrollmentUserAlreadyEnrolled() { result[0] = "user already enrolled"; }
        });
        // result[0] has not been written yet in this run, so this first wait needs no reset.
        waitForResult();
        System.out.println("enrollForMobileAuthentication: " + result[0]);

        // The server sends a push; the app hands its data to the SDK, the user confirms.
        final Map<?, ?> data = new Gson().fromJson(TestHost.standIn(client, "POST", "/stand-in/push", "message=Sign+in+on+the+web&action=login"), Map.class);
        // Every key and value is cast to String, so the push data must be a flat JSON object of
        // strings; any other value type would throw ClassCastException here.
        final Bundle bundle = new Bundle();
        for (final Map.Entry<?, ?> entry : data.entrySet()) {
            bundle.putString((String) entry.getKey(), (String) entry.getValue());
        }
        client.handlePushNotification(bundle);
        final Object[] dialog = new Object[1];
        // Polls until the newest dialog is showing, and the assignment inside the condition keeps
        // it for the lines below; a newest dialog that is not an AlertDialog would fail the cast.
        TestHost.await(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && ((AlertDialog) dialog[0]).isShowing());
        System.out.println("handlePushNotification: asked \"" + org.robolectric.Shadows.shadowOf((AlertDialog) dialog[0]).getMessage() + "\", confirming");
        ((AlertDialog) dialog[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String transaction = null;
        // Each push value is itself parsed as a JSON object, and the last field that differs from
        // the message text becomes the transaction id; a value with fields "Sign in on the web"
        // and "abc" gives "abc", and with several such fields the last one read wins.
        for (final Object value : data.values()) {
            for (final Object field : new Gson().fromJson((String) value, Map.class).values()) {
                transaction = "Sign in on the web".equals(field) ? transaction : (String) field;
            }
        }
        // Copied into a final local because the lambda below cannot capture the reassigned
        // transaction variable.
        final String id = transaction;
        TestHost.await(() -> {
            try {
                // Each poll stores the server's reply in result[0], so when the reply stops being
                // "pending" the final answer is already in the slot; checked exceptions are
                // rethrown unchecked because the condition cannot throw them.
                return !"pending".equals(result[0] = TestHost.standIn(client, "GET", "/stand-in/transactions/" + id, null));
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });
        System.out.println("answer recorded by the server: " + result[0]);

        // Cleared because it still holds the transaction answer, which would end the next wait
        // immediately.
        result[0] = null;
        // A handler that hears success gets the profile as a String; each failure callback writes
        // a fixed label instead.
        new ResourceHelperAbstract.GetProfileClient(client).performResourceAction(new MirovelResourceHandler<String>() {
            public void resourceCallSuccess(final String profile) { result[0] = profile; }
            public void resourceCallError() { result[0] = "error"; }
            public void resourceCallErrorAuthenticationFailed() { result[0] = "authentication failed"; }
            public void resourceCallBadRequest() { result[0] = "bad request"; }
            public void getUnauthorizedClient() { result[0] = "unauthorized client"; }
            public void getScopeError() { result[0] = "scope error"; }
            public void getInvalidGrantType() { result[0] = "invalid grant type"; }
        }, new String[]{"profile"});
        waitForResult();
        System.out.println("GetProfileClient: " + result[0]);

        // Cleared again, since the profile text from the previous step would otherwise satisfy the
        // wait.
        result[0] = null;
        client.logout(new MirovelLogoutHandler() {
            public void logoutSuccess() { result[0] = "success"; }
            public void logoutError() { result[0] = "error"; }
        });
        waitForResult();
        System.out.println("logout: " + result[0]);
    }
}
