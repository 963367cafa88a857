/*
 * Provides the app-facing entry point of the SDK as a process-wide singleton. setupInstance builds
 * the client, and its constructor initialises preferences, dialogs, the HTTP client and
 * ServiceLocator, plus two reflectively loaded steps. Most public methods forward to collaborators
 * that ServiceLocator hands out, such as the authorization flow controller, token manager,
 * enrollment manager and JWS validator. Authorization and enrollment receive an
 * AuthorizeUrlOpener, which sends URLs through openUrl. Logout and disconnect receive small
 * adapters that turn revocation callbacks into app handler calls. The nested handler classes keep
 * the client reference they were built with.
 */
package com.mirovel.mobile.sdk.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.Payload;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelDisconnectHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelLogoutHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelURLHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.OpenIdUser;
import com.mirovel.mobile.sdk.android.library.model.ServiceLocator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPin;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevocationHandler;

import retrofit.client.OkClient;

import unnamed.PreferencesFactory;
import unnamed.ReflectionHelper;
import unnamed.ClientProvider;

public class MirovelClient {

    private static final String TAG = MirovelClient.class.getName();

    /**
     * Overwritten by each setupInstance call, and stays null until the first construction
     * succeeds, because the assignment runs only after the constructor returns.
     */
    private static MirovelClient instance;
    final Context context;
    private final MirovelClientConfigModel configModel;
    /**
     * Package-private and mutable; openUrl reads it on every call, so changing it affects URLs
     * opened after the change.
     */
    MirovelURLHandler urlHandler;

    // Encoded string table, read by decode()
    static final byte[] ENCODED_STRINGS = {32, 1, -51, -96, -30, -53, 19, -4, -13, -6, 9, -8, -1, -32, -15, 76, -80, -3, -7, 82, -69,
            -17, 11, 2, -21, 13, 67, -85, 12, 0, -20, 1, 11, 67, -85, -3, 17, -21, 13, 67, -85, -3, 0, 7, -7, 5, 68,
            -15, 8, -16, 1, 4, 3, 52, -61, -7, -8, 13, -11, -8, 68, -53, -4, -19, 9, -8, -1, 62, -42, 11, 2, -20, -29,
            -10, -5, 5, -1, 66, -86, 3, 77, -67, -17, -2, 2, -15, 87, -85, 12, 0, -20, 1, 7, -13, -7, 87, -72, -5, -17,
            -22, -3, -12, 81, -70, -3, -19, 11, 4, -4, 67, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4,
            13, -1, 52, -4, -2, -4, -16, -2, 18, -23, 3, 2, 4, -11};
    /**
     * Mixed into several decode arguments by masking or shifting, so changing this value changes
     * the strings those calls produce.
     */
    static int encodingSeed = 56;

    /**
     * Has no guard against repeated calls: each call builds a fresh client and reruns every
     * initialiser in the constructor. If the constructor throws, the previous instance stays in
     * place.
     */
    public static MirovelClient setupInstance(final Context ctx,
                                              final MirovelClientConfigModel config) throws SecurityException {
        MirovelClient.instance = new MirovelClient(ctx, config);

        return MirovelClient.instance;
    }

    public static MirovelClient getInstance() {
        return MirovelClient.instance;
    }


    /**
     * The order matters here: PreferencesFactory and DialogProvider are set up first, then the
     * first reflective step, then ClientProvider and ServiceLocator, then the second reflective
     * step. The getters and setters below depend on the singletons created here.
     */
    private MirovelClient(final Context ctx, final MirovelClientConfigModel config) throws SecurityException {
        context = ctx;
        configModel = config;
        PreferencesFactory.init(configModel, context);
        DialogProvider.setInstance();

        // Initialisation steps resolved by reflection; failures rethrow the original cause
        try {
            // Loads a class by name and invokes its static one-argument method with the context.
            // Method.invoke wraps anything the target throws in an InvocationTargetException,
            // which is why the handler below unwraps it.
            ReflectionHelper.loadClass("\u02c9").getMethod("\u02ca", Context.class).invoke(null, context);
        } catch (final Throwable e) {
            // Rethrows the cause itself, so a checked or unchecked exception from the target
            // reaches the caller unwrapped.
            throw sneakyThrow(e.getCause());
        }
        ClientProvider.init(context, config);
        ServiceLocator.init(config, context);

        // The inner catch turns the reflective failure into its real cause. The outer catch then
        // reacts only when that cause is a SecurityException; any other cause propagates
        // unchanged.
        try {
            try {
                ReflectionHelper.loadClass("\u02be").getMethod("\u02ca", (Class<?>[]) null).invoke(null, (Object[]) null);
            } catch (final Throwable e) {
                throw sneakyThrow(e.getCause());
            }
        } catch (final SecurityException e) {
            // Shows a one-button dialog through the client's context before failing, then throws a
            // new SecurityException that keeps the original as its cause, so setupInstance never
            // assigns the instance.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(decode(ENCODED_STRINGS[43], ENCODED_STRINGS[23], (byte) (ENCODED_STRINGS[23] | 0x78)));
            builder.setMessage(decode((byte) (ENCODED_STRINGS[0] + 1), ENCODED_STRINGS[29], (byte) (ENCODED_STRINGS[29] | 0x72)));
            builder.setPositiveButton(decode(ENCODED_STRINGS[29], ENCODED_STRINGS[28], (byte) (encodingSeed | 0x43)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            throw new SecurityException(decode((byte) 26, ENCODED_STRINGS[52], (byte) (ENCODED_STRINGS[52] | 0x34)), e);
        }
    }

    /**
     * This setter and the three below store the dialog into the DialogProvider singleton created
     * during construction, so they replace the one shared dialog for every later flow.
     */
    public void setCreatePinDialog(final MirovelCreatePinDialog dialog) {
        DialogProvider.getInstance().setMirovelCreatePinDialog(dialog);
    }

    public void setCurrentPinDialog(final MirovelCurrentPinDialog dialog) {
        DialogProvider.getInstance().setMirovelCurrentPinDialog(dialog);
    }

    public void setConfirmationDialogSelector(final ConfirmationDialogSelector selector) {
        DialogProvider.getInstance().setConfirmationDialogSelector(selector);
    }

    public void setConfirmationWithPinDialog(final ConfirmationWithPin dialog) {
        DialogProvider.getInstance().setConfirmationWithPinDialog(dialog);
    }

    /**
     * Set the URL handler
     *
     * @param handler interface to handle opening the URL
     */
    public void setMirovelURLHandler(final MirovelURLHandler handler) {
        // With a null handler, openUrl starts an activity for the URI instead.
        urlHandler = handler;
    }

    /**
     * Get the client config model used to the configure the client.
     *
     * @return config model given to the client on construction.
     */
    public MirovelClientConfigModel getConfigModel() {
        return configModel;
    }

    /**
     * Get the context given to build the mirovelClient.
     *
     * @return android sdk context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Get an OkClient for direct usage.
     *
     * @return the OkClient
     */
    public OkClient getRetrofitClient() {
        // Returns the client held by ClientProvider, which the constructor initialised with the
        // same context and config.
        return ClientProvider.getClient();
    }

    /**
     * Authorize method. Use this method to perform initial authentication.
     *
     * @param scopes
     * @param handler
     */
    public void authorize(final String[] scopes, final MirovelAuthorizationHandler handler) {
        // If the client has already authorized, just report success
        if (ServiceLocator.getAuthorizationFlowController().isAvailable()) {
            // Calls back synchronously and opens no URL when the flow controller already reports
            // availability.
            handler.authorizationSuccess();
            return;
        }
        // Else, let's reauthorize
        ServiceLocator.getAuthorizationFlowController().authorize(scopes, handler, new AuthorizeUrlOpener(this));
    }

    /**
     * True when the token manager has stored data; this does not check whether any token is still
     * valid.
     */
    public boolean isRegistered() {
        return ServiceLocator.getTokenManager().hasStoredData();
    }


    /**
     * Use this method when you want to re-authorize in the same registration.
     *
     * @param scopes
     * @param handler
     */
    public void reauthorize(final String[] scopes, final MirovelAuthorizationHandler handler) {
        // Unlike authorize, skips the availability check and always starts the flow, opening the
        // authorize URL through AuthorizeUrlOpener.
        ServiceLocator.getAuthorizationFlowController().authorize(scopes, handler, new AuthorizeUrlOpener(this));
    }

    /**
     * Receive the redirect URI callback
     * @param redirectURI
     */
    public void handleAuthorizationCallback(final Uri redirectURI) {
        // The flow controller decides which redirects are ignored; only the others reach
        // handleRedirect.
        if (ServiceLocator.getAuthorizationFlowController().shouldIgnore(redirectURI)) {
            return;
        }
        ServiceLocator.getAuthorizationFlowController().handleRedirect(redirectURI);
    }


    public void logout(final MirovelLogoutHandler handler) {
        // Revokes for the currently registered client, and LogoutRevocationHandler maps the
        // outcome one-to-one onto logoutSuccess or logoutError.
        ServiceLocator.getTokenManager().revokeToken(ServiceLocator.getClientRegistrar().getRegisteredClient(), decode((byte) -ENCODED_STRINGS[73], (byte) -ENCODED_STRINGS[4], ENCODED_STRINGS[29]),
                new LogoutRevocationHandler(this, handler));
    }

    public void disconnect(final MirovelDisconnectHandler handler) {
        // Revokes all of the client's tokens; DisconnectRevocationHandler reports success either
        // way.
        ServiceLocator.getTokenManager().revokeClientTokens(ServiceLocator.getClientRegistrar().getRegisteredClient(), new DisconnectRevocationHandler(this, handler));
    }

    /**
     * Perform a PIN change operation for the current user.
     */
    public void changePin(final MirovelChangePinHandler changePinHandler) {
        // Only installs a ChangePinAuthorizationHandler on the flow controller; this method starts
        // no request or dialog itself.
        ServiceLocator.getAuthorizationFlowController().setHandler(new ChangePinAuthorizationHandler(changePinHandler));
    }

    /**
     * Check whether a specified (preferably user-provided) PIN is valid.
     *
     * @see com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog
     * @param pin
     * @return
     */
    public boolean isPinValid(final char[] pin, final MirovelPinValidationDialog dialog) {
        // The minimum length comes from the task runner on each call, and the dialog is passed to
        // the validator along with the PIN.
        return new PinValidator(ServiceLocator.getTaskRunner().getMinimumPinLength()).isValid(pin, dialog);
    }

    public boolean isPushNotificationEnabled(final Context context) {
        // Returns false for any result other than SUCCESS; recoverable errors also show the Play
        // Services error dialog.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The cast needs an Activity context; 9000 is the request code under which the
                // dialog's result returns.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 9000).show();
            } else {
                Log.i(TAG, decode((byte) 27, ENCODED_STRINGS[36], (byte) (encodingSeed >>> 1)));
            }
            return false;
        }
        return true;
    }

    /**
     *
     * @param registrationId
     * @param scopes
     * @param handler
     */
    public void enrollForMobileAuthentication(final String registrationId, final String[] scopes, final MirovelMobileAuthEnrollmentHandler handler) {
        ServiceLocator.getEnrollmentManager().enroll(registrationId, scopes, handler, new AuthorizeUrlOpener(this));
    }

    // Pass on a bundle retrieved from the PushMessage
    public void handlePushNotification(final Bundle bundle) {
        ServiceLocator.getAuthenticationRequestHandler().handleAuthenticationRequest(bundle);
    }


    public OpenIdUser getUser() {
        // Returns null when no JOSE object is stored or it has no payload; otherwise the payload
        // text is parsed as JSON into OpenIdUser by Gson.
        final JOSEObject object = ServiceLocator.getJwsValidator().loadJoseObject();
        if (object == null) return null;

        final Payload payload = object.getPayload();
        if (payload==null)
            return null;

        return new Gson().fromJson(payload.toString(), OpenIdUser.class);
    }

    // Opens the URI with the registered handler, or starts an activity for it when none is set
    static void openUrl(final MirovelClient client, final Uri uri) {
        if (client.urlHandler == null) {
            // Intent.FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
            // Activity, and starting an activity from a non-Activity context needs a new task.
            final Intent intent = new Intent(decode((byte) (encodingSeed & 0x5e), (byte) -ENCODED_STRINGS[4], (byte) -ENCODED_STRINGS[16]), uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            client.context.startActivity(intent);
            return;
        }
        client.urlHandler.onOpenURL(uri);
    }

    /**
     * Builds length + 2 bytes. The first byte is value + 67; each following byte is the previous
     * one minus ENCODED_STRINGS[position] minus 2, with position starting at 127 - start and
     * moving forward by one. The bytes become a String through the deprecated high-byte
     * constructor with 0, so each char is one byte.
     */
    static String decode(final byte length, int value, final int start) {
        int index = 0;
        int position = 127 - start;
        value += 67;
        final byte[] out = new byte[length + 2];
        final int last = out.length - 1;
        while (true) {
            out[index] = (byte) value;
            if (index++ == last) {
                // Interned, so equal decoded strings share one instance.
                return new String(out, 0).intern();
            }
            final byte step = ENCODED_STRINGS[position];
            position++;
            value = value - step - 2;
        }
    }

    // Rethrows a throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Opens the authorize URL through the client's URL handler, or an intent when none is set.
     */
    static final class AuthorizeUrlOpener implements AuthorizationInitHandler {

        final MirovelClient client;

        AuthorizeUrlOpener(final MirovelClient client) {
            this.client = client;
        }

        @Override
        public final void initAuthorization(final String url) {
            // Parses the URL string and routes it through openUrl, so the client's URL handler, if
            // set, takes precedence.
            MirovelClient.openUrl(client, Uri.parse(url));
        }
    }

    /**
     * Reports the server's answer to a logout to the app's handler.
     */
    public static final class LogoutRevocationHandler implements RevocationHandler {

        final MirovelClient client;
        final MirovelLogoutHandler handler;

        LogoutRevocationHandler(final MirovelClient client, final MirovelLogoutHandler handler) {
            this.client = client;
            this.handler = handler;
        }

        @Override
        public final void requestSuccess() {
            // Each server outcome goes to its matching logout callback; the stored client is not
            // used here.
            handler.logoutSuccess();
        }

        @Override
        public final void requestError() {
            handler.logoutError();
        }
    }

    /**
     * Reports a disconnect to the app's handler; the device is disconnected whatever the server says.
     */
    public static final class DisconnectRevocationHandler implements RevocationHandler {

        final MirovelClient client;
        final MirovelDisconnectHandler handler;

        DisconnectRevocationHandler(final MirovelClient client, final MirovelDisconnectHandler handler) {
            this.client = client;
            this.handler = handler;
        }

        @Override
        public final void requestSuccess() {
            handler.disconnectSuccess();
        }

        @Override
        public final void requestError() {
            handler.disconnectSuccess();
        }
    }
}
