package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentManager;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import unnamed.PgpCodec;
import unnamed.PgpKeyGenerator;
import unnamed.WrappedException;
import unnamed.PgpKeyPair;

@RunWith(RobolectricTestRunner.class)
public class MobileAuthenticationTest {

    /**
     * Records one word per enrollment callback; the field is volatile so that a write from the
     * callback's thread is seen by the thread that polls result.
     */
    private static final class Enrollment implements MirovelMobileAuthEnrollmentHandler {
        volatile String result;

        @Override
        public void enrollmentSuccess() {
            result = "enrolled";
        }

        @Override
        public void enrollmentError() {
            result = "error";
        }

        @Override
        public void enrollmentInvalidRequest() {
            result = "invalid request";
        }

        @Override
        public void enrollmentInvalidClientCredentials() {
            result = "invalid client";
        }

        @Override
        public void enrollmentDeviceAlreadyEnrolled() {
            result = "device already enrolled";
        }

        @Override
        public void enrollmentUserAlreadyEnrolled() {
            result = "user already enrolled";
        }
    }

    /**
     * Enrolls with a fixed push registration id and blocks until some callback has set a result,
     * which it returns.
     */
    static String enroll(final MirovelClient client) throws Exception {
        final Enrollment enrollment = new Enrollment();
        client.enrollForMobileAuthentication("push-registration-id", TestHost.SCOPES, enrollment);
        TestHost.await(() -> enrollment.result != null);
        return enrollment.result;
    }

    /** Has the stand-in send a push transaction and hands its message to the SDK; returns its id. */
    @SuppressWarnings("unchecked")
    private static String push(final MirovelClient client, final boolean pinRequired) throws Exception {
        final Map<String, String> data = new Gson().fromJson(TestHost.standIn(client, "POST", "/stand-in/push",
                "message=Sign+in+on+the+web&action=login&max_attempts=3&pin_required=" + pinRequired), Map.class);
        final Bundle bundle = new Bundle();
        String id = null;
        for (final Map.Entry<String, String> entry : data.entrySet()) {
            // Each entry goes into the bundle as a string, the way a push message would carry it.
            bundle.putString(entry.getKey(), entry.getValue());
            for (final Object value : new Gson().fromJson(entry.getValue(), Map.class).values()) {
                // Any inner value other than the message text is taken as the transaction id, and
                // when there are several such values the last one wins.
                if (!"Sign in on the web".equals(value)) {
                    id = (String) value;
                }
            }
        }
        // Hands the bundle to the SDK as if it had arrived as a push notification.
        client.handlePushNotification(bundle);
        return id;
    }

    private static String answer(final MirovelClient client, final String id, final String expected) throws Exception {
        final String[] status = new String[1];
        TestHost.await(() -> {
            try {
                status[0] = TestHost.standIn(client, "GET", "/stand-in/transactions/" + id, null);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
            return status[0].equals(expected);
        });
        return status[0];
    }

    @Test
    public void enrollmentKeepsTheKeysAndAPushIsConfirmed() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        assertEquals("enrolled", enroll(client));
        assertTrue(EnrollmentManager.isEnrolled(RuntimeEnvironment.getApplication()));
        // The stored public key ring is parsed back, and its key must be at least 2048 bits.
        assertTrue(new PGPPublicKeyRing(ServiceLocator.getEnrollmentManager().loadKeyPair().getPublicKey(), new BcKeyFingerprintCalculator()).getPublicKey()
                .getBitStrength() >= 2048);

        final String id = push(client, false);
        final Object[] shown = new Object[1];
        // Waits until the latest dialog exists and is showing; its positive button then confirms
        // the transaction.
        TestHost.await(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && ((AlertDialog) shown[0]).isShowing());
        ((AlertDialog) shown[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("confirmed", answer(client, id, "confirmed"));
    }

    @Test
    public void aPinTransactionIsAnsweredWithTheRefreshTokenAndAWrongPinIsAskedAgain() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        assertEquals("enrolled", enroll(client));
        final String id = push(client, true);
        TestHost.enterPin("9999");
        assertEquals("wrong pin", answer(client, id, "wrong pin"));
        TestHost.enterPin("1234");
        assertEquals("confirmed", answer(client, id, "confirmed"));
    }

    @Test
    public void aTransactionWithoutAnIntegrityPacketIsRefused() throws Exception {
        // Builds a message by hand: a binary literal packet holding {} (2 bytes), encrypted with
        // AES-256 to a freshly generated public key. The encryptor builder adds no integrity
        // packet unless asked, so PgpCodec.decrypt must refuse the message with a
        // WrappedException.
        final PgpKeyPair keys = PgpKeyGenerator.generate("app", "secret".toCharArray());
        final ByteArrayOutputStream literal = new ByteArrayOutputStream();
        try (OutputStream data = new PGPLiteralDataGenerator().open(literal, PGPLiteralData.BINARY, "", 2, new Date())) {
            data.write("{}".getBytes());
        }
        final PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(
                new PGPPublicKeyRing(keys.getPublicKey(), new BcKeyFingerprintCalculator()).getPublicKey()));
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Opening with a length writes a packet of exactly that size, here the size of the literal
        // packet's bytes.
        try (OutputStream encrypted = generator.open(message, literal.size())) {
            encrypted.write(literal.toByteArray());
        }
        try {
            PgpCodec.decrypt(message.toByteArray(), keys.getSecretKey(), "secret".toCharArray());
            fail();
        } catch (final WrappedException expected) {
        }
    }

    @Test
    public void anEnrollmentTheServerDoesNotAcknowledgeIsNotKeptAndAnEmptyErrorIsReported() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        // With the acknowledgement answered by 500 and an empty body, enrollment reports error and
        // nothing stays enrolled.
        TestHost.answerNext("/oauth/enrollment/acknowledge", 500, ResponseBody.create(null, ""));
        assertEquals("error", enroll(client));
        assertFalse(EnrollmentManager.isEnrolled(RuntimeEnvironment.getApplication()));
        // A 400 with an empty body on the first enrollment call is also reported as error.
        TestHost.answerNext("/oauth/enrollment/init", 400, ResponseBody.create(null, ""));
        assertEquals("error", enroll(client));
    }

    @Test
    public void aSecondEnrollmentIsRefused() throws Exception {
        final MirovelClient client = TestHost.signIn("1234");
        assertEquals("enrolled", enroll(client));
        // The same device enrolling twice is answered with device already enrolled.
        assertEquals("device already enrolled", enroll(client));
    }

    @Test
    public void pushNotificationsNeedTheGooglePlayServicesApp() throws Exception {
        final MirovelClient client = TestHost.setup();
        final android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Without the services package the check fails and shows a dialog.
        assertFalse(client.isPushNotificationEnabled(activity));
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        final PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        // Registering a package under that name with Robolectric's package manager shadow is
        // enough for the check to pass.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
        assertTrue(client.isPushNotificationEnabled(activity));
    }
}
