package com.mirovel.mobile.sdk.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.android.org.conscrypt.CertBlocklist;
import com.android.org.conscrypt.TrustManagerImpl;
import com.android.org.conscrypt.ct.CTLogStore;
import com.android.org.conscrypt.ct.CTPolicy;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.test.R;
import com.mirovel.server.OAuthStandInServer;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;
import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import retrofit.client.OkClient;
import unnamed.ClientProvider;
import unnamed.CryptoUtils;

/**
 * The host's part for the tests and the example: the Android platform's own trust manager, as a
 * device hands it out, and an app's config pointing at the stand-in server with its pinned
 * keystore.
 */
public final class TestHost {

    public static final String APPLICATION_KEY = "a1b2c3d4a1b2c3d4a1b2c3d4a1b2c3d4";
    public static final String[] SCOPES = {"profile"};

    private static String serverUrl;

    private TestHost() {
    }

    /**
     * The stand-in server, started once for the whole run (as the SDK's client is built once) in a
     * process of its own, outside the Android host; it ends with this one.
     */
    public static synchronized String serverUrl() throws Exception {
        if (serverUrl == null) {
            final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), OAuthStandInServer.class.getName(), APPLICATION_KEY, "alice")
                    .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stand-in.log"))).start();
            serverUrl = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        }
        return serverUrl;
    }

    /** Sets up the SDK as an app does, against the stand-in server. */
    public static MirovelClient setup() throws Exception {
        final Context context = org.robolectric.RuntimeEnvironment.getApplication();
        final MirovelClient client = MirovelClient.setupInstance(context, config(context, serverUrl()));
        client.setMirovelURLHandler(new Browser(client));
        return client;
    }

    /** Sets up the SDK and signs the user in with the given PIN. */
    public static MirovelClient signIn(final String pin) throws Exception {
        final MirovelClient client = setup();
        final Recorder recorder = new Recorder();
        client.authorize(SCOPES, recorder);
        enterPin(pin);
        await(() -> recorder.result != null);
        if (!"success".equals(recorder.result)) {
            throw new AssertionError(recorder.result);
        }
        return client;
    }

    /** Plays the browser: opens the authorize URL and hands the redirect back to the SDK. */
    public static final class Browser implements MirovelURLHandler {

        private final MirovelClient client;
        public Browser(final MirovelClient client) {
            this.client = client;
        }

        @Override
        public void onOpenURL(final Uri uri) {
            client.handleAuthorizationCallback(redirectOf(client, uri));
        }

        /** Where the authorize URL redirects to. */
        public static Uri redirectOf(final MirovelClient client, final Uri uri) {
            try {
                final retrofit.client.Response response = client.getRetrofitClient()
                        .execute(new retrofit.client.Request("GET", uri.toString(), Collections.emptyList(), null));
                for (final retrofit.client.Header header : response.getHeaders()) {
                    if ("Location".equalsIgnoreCase(header.getName())) {
                        return Uri.parse(header.getValue());
                    }
                }
                return null;
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Calls the stand-in through the SDK's client (a form body when given) and returns the answer's body. */
    public static String standIn(final MirovelClient client, final String method, final String path, final String form)
            throws Exception {
        try (InputStream in = client.getRetrofitClient().execute(new retrofit.client.Request(method, serverUrl() + path,
                Collections.emptyList(), form == null ? null : new retrofit.mime.TypedString(form) {
                    @Override
                    public String mimeType() {
                        return "application/x-www-form-urlencoded";
                    }
                })).getBody().in()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Has the SDK's HTTP client answer the next request to the path (the next request at all when
     * null) itself, in the server's place, with the status and body.
     */
    public static void answerNext(final String path, final int code, final ResponseBody body) throws Exception {
        final Field field = OkClient.class.getDeclaredField("client");
        field.setAccessible(true);
        final AtomicBoolean answered = new AtomicBoolean();
        ((OkHttpClient) field.get(ClientProvider.getClient())).interceptors().add(chain ->
                (path == null || path.equals(chain.request().httpUrl().encodedPath())) && answered.compareAndSet(false, true)
                        ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("test").body(body).build()
                        : chain.proceed(chain.request()));
    }

    /** Runs the main looper until the condition holds, as the SDK's callbacks arrive there. */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Types the PIN into the PIN dialog the SDK shows, once it shows, and confirms it. */
    public static void enterPin(final String pin) throws InterruptedException {
        final Object[] shown = new Object[1];
        await(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && ((AlertDialog) shown[0]).isShowing());
        final AlertDialog dialog = (AlertDialog) shown[0];
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The platform's TrustManagerImpl, built without the device's CT log store and blocklist files. */
    public static final class PlatformTrustManagerFactory extends TrustManagerFactorySpi {

        private KeyStore keyStore;

        @Override
        protected void engineInit(final KeyStore keyStore) {
            this.keyStore = keyStore;
        }

        @Override
        protected void engineInit(final ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException();
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            final CertBlocklist blocklist = new CertBlocklist() {
                @Override
                public boolean isPublicKeyBlockListed(final java.security.PublicKey key) {
                    return false;
                }

                @Override
                public boolean isSerialNumberBlockListed(final java.math.BigInteger serial) {
                    return false;
                }
            };
            final CTLogStore logStore = logId -> null;
            final CTPolicy policy = (result, hostname, chain) -> true;
            return new TrustManager[]{new TrustManagerImpl(keyStore, null, null, blocklist, logStore, null, policy)};
        }
    }

    public static void installPlatformTrust() {
        // Put first again each time: the host may have put its own providers in front since.
        Security.removeProvider("HostPlatformTrust");
        final Provider provider = new Provider("HostPlatformTrust", "1.0", "the device's trust managers") {
        };
        provider.put("TrustManagerFactory.PKIX", PlatformTrustManagerFactory.class.getName());
        provider.put("TrustManagerFactory.X509", PlatformTrustManagerFactory.class.getName());
        provider.put("Alg.Alias.TrustManagerFactory.SunX509", "X509");
        Security.insertProviderAt(provider, 1);
    }

    public static MirovelClientConfigModel config(final Context context, final String baseUrl) throws Exception {
        installPlatformTrust();
        final MirovelClientConfigModel config = new MirovelClientConfigModel();
        config.setBaseUrl(baseUrl);
        config.setResourceBaseUrl(baseUrl);
        config.setAppIdentifier("com.example.app");
        config.setAppPlatform("android");
        config.setAppVersion("1.0");
        config.setAppScheme("exampleapp");
        config.setDeviceName("robolectric");
        config.setCertificatePinningKeyStore(R.raw.pinning);
        try (InputStream in = context.getResources().openRawResource(R.raw.pinning)) {
            config.setKeyStoreHash(CryptoUtils.hash(in));
        }
        config.setHttpClientTimeout(10000);
        config.setMaxPinFailures(3);
        config.setGetIdToken(true);
        return config;
    }
}
