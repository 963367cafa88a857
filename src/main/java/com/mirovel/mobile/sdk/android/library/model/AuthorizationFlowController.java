/*
 * Runs an OAuth authorization-code flow whose refresh token is kept behind a user PIN. authorize
 * makes sure the client is registered and then validated through ClientRegistrar. If a refresh
 * token is already stored, the user is asked for the current PIN. Otherwise an authorize URL is
 * built on the TaskRunner and handed to the init handler, and the browser redirect comes back
 * through handleRedirect. The nested handler classes each receive one asynchronous result and call
 * the next static helper. They share the controller's mutable state, scopes and handler fields, so
 * the last authorize or setHandler call decides who hears the outcome.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;
import com.mirovel.mobile.sdk.android.library.handlers.DynamicClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.PinDialogHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ReadDataHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestCallback;
import com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.TokenManager.RefreshTokenReadHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeGrant;

import java.util.Arrays;

import unnamed.ReflectionHelper;
import unnamed.AuthorizeUrlBuilder;

public final class AuthorizationFlowController {

  final TokenManager pinManager;
  final ClientRegistrar connectionManager;
  final TaskRunner taskRunner;
  final MirovelClientConfigModel configModel;
  /**
   * Set in startAuthorization and compared by handleRedirect. While it is null, every redirect is
   * reported as an invalid state. Each new authorize URL overwrites it, so only the redirect of
   * the most recently built URL passes.
   */
  String state;
  /**
   * Replaced by both authorize and setHandler. Callbacks that read controller.authorizationHandler
   * instead of their own field report to whichever of the two ran last.
   */
  MirovelAuthorizationHandler authorizationHandler;
  AuthorizationInitHandler initHandler;
  /**
   * Saved together with initHandler so that resetAndReauthorize can replay the last authorize
   * call. The caller's array reference is stored, not a copy.
   */
  String[] scopes;

  public AuthorizationFlowController(final TokenManager pinManager, final ClientRegistrar connectionManager,
      final MirovelClientConfigModel configModel, final TaskRunner taskRunner) {
    this.pinManager = pinManager;
    this.connectionManager = connectionManager;
    this.configModel = configModel;
    this.taskRunner = taskRunner;
  }

  /**
   * Asks TokenManager only whether an access token is held; neither the client nor the token is
   * validated here.
   */
  public boolean isAvailable() {
    return pinManager.hasAccessToken();
  }

  public void authorize(final String[] scopes, final MirovelAuthorizationHandler handler,
      final AuthorizationInitHandler initHandler) {
    this.authorizationHandler = handler;
    this.initHandler = initHandler;
    this.scopes = scopes;
    // Both branches end in a ValidationFlowHandler: a registered client is validated at once, and
    // a new registration is validated after registrationSuccess.
    if (connectionManager.isRegistered()) {
      connectionManager.validateClient(new ValidationFlowHandler(this, scopes, handler, initHandler));
    } else {
      connectionManager.registerClient(new RegistrationFlowHandler(this, handler, scopes, initHandler));
    }
  }

  public void setHandler(final ChangePinAuthorizationHandler handler) {
    this.authorizationHandler = handler;
    // The task is scheduled only when pinManager.hasRefreshToken() is true; otherwise only the handler is
    // replaced.
    if (pinManager.hasRefreshToken()) {
      taskRunner.run(new ChangePinTask(this, handler));
    }
  }

  /**
   * handles the URL redirected from OAuth authorization: checks the state, reports errors
   * or exchanges the received code
   */
  public void handleRedirect(final Uri uri) {
    // The state check runs first, so a redirect that carries an error but a wrong state is
    // reported as an invalid state. A missing parameter yields null, which never equals a non-null
    // saved state.
    final String stateParam = uri.getQueryParameter(decodeString(ENCODED[37], (byte) (ENCODED[8] - 1), (byte) ((ENCODED[8] - 1) | 0x25)));
    if (state == null || !state.equals(stateParam)) {
      authorizationHandler.authorizationErrorInvalidState();
      return;
    }
    final String errorParam = uri
        .getQueryParameter(decodeString(ENCODED[37], ENCODED[15], (byte) 41));
    // Any error parameter stops the flow before a code is looked at. Two decoded error values map
    // to the scope and request callbacks; any other value maps to the general error.
    if (errorParam != null) {
      if (errorParam.equals(decodeString((byte) -ENCODED[33], ENCODED[73], (byte) 53))) {
        authorizationHandler.authorizationErrorInvalidScope();
        return;
      } else if (errorParam.equals(decodeString(ENCODED[9], ENCODED[73], (byte) 67))) {
        authorizationHandler.authorizationErrorInvalidRequest();
        return;
      } else {
        authorizationHandler.authorizationError();
        return;
      }
    }

    final String code = uri.getQueryParameter(decodeString(ENCODED[15], ENCODED[47], (byte) 33));
    // A missing or empty code is treated as a general error rather than being sent to the token
    // endpoint.
    if (code == null || code.equals("")) {
      authorizationHandler.authorizationError();
      return;
    }
    // The grant reuses getRedirectUri, so the exchange carries the same redirect URI that
    // startAuthorization put into the authorize URL.
    final AuthorizationCodeGrant entity =
        new AuthorizationCodeGrant((decodeString((byte) (ENCODED[8] - 1), (byte) ((ENCODED[8] - 1) | 0x12), (byte) (ENCODED[8] - 1))), getRedirectUri(), code);
    // CodeExchangeCallback receives the outcome; on success it calls finishAuthorization, which
    // may open the create-PIN dialog before success is reported.
    pinManager.authenticate(entity, connectionManager.getRegisteredClient(), new CodeExchangeCallback(this, authorizationHandler));
  }

  String getRedirectUri() {
    // Built from the app scheme, a decoded middle part and a decoded host. shouldIgnore compares
    // against the same host string, so the two must stay in step.
    return configModel.getAppScheme() + decodeString((byte) -ENCODED[30], 57, ENCODED[6]) + decodeString(ENCODED[42], ENCODED[65], (byte) 30);
  }

  // Only a redirect to the app scheme and the expected host, with a handler set, is handled.
  public boolean shouldIgnore(final Uri uri) {
    // A true result means the URI is not handled: it is null, it has another scheme or host, or no
    // authorization handler has been set yet.
    return (uri == null ||!uri.getScheme()
        .equals(configModel.getAppScheme()) || !uri.getHost()
        .equals(decodeString(ENCODED[42], ENCODED[65], (byte) 30))) || authorizationHandler == null;
  }

  static void requestCurrentPin(final AuthorizationFlowController controller,
      final MirovelAuthorizationHandler handler) {
    // Passes false for changingPin, so a correct PIN re-stores the refresh token instead of
    // starting a PIN change. PinTokenCallback also comes back here after a wrong PIN.
    DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinDialogHandler(controller, handler, false));
  }

  static void scheduleAuthorization(final AuthorizationFlowController controller, final String[] scopes,
      final MirovelAuthorizationHandler handler, final AuthorizationInitHandler initHandler) {
    // Builds the URL on the TaskRunner rather than inside the validation callback.
    controller.taskRunner.run(new AuthorizeTask(controller, initHandler, scopes, handler));
  }

  static void connectAndAuthorize(final AuthorizationFlowController controller, final String[] scopes,
      final MirovelAuthorizationHandler handler, final AuthorizationInitHandler initHandler) {
    // Called after a fresh registration so that the new client goes through the same validation as
    // a stored one.
    controller.connectionManager.validateClient(new ValidationFlowHandler(controller, scopes, handler, initHandler));
  }

  static void startAuthorization(final AuthorizationFlowController controller, final AuthorizationInitHandler initHandler,
      final String[] scopes) {
    try {
      // the state value comes from a generator class that is loaded by name
      Object generator;
      try {
        // The state generator is created reflectively. An exception from the constructor arrives
        // wrapped, so its cause is rethrown in place of the wrapper when one exists.
        generator = ReflectionHelper.loadClass("con").getDeclaredConstructor(null).newInstance(null);
      } catch (Throwable e) {
        throw e.getCause() != null ? e.getCause() : e;
      }
      String generatedState;
      try {
        Object[] args = {24};
        // The generated value is the return of a reflective call made with the integer 24.
        // Unwrapping the cause works the same way as for the constructor.
        generatedState = (String) ReflectionHelper.loadClass("con").getMethod("\u02ca", int.class).invoke(generator, args);
      } catch (Throwable e) {
        throw e.getCause() != null ? e.getCause() : e;
      }
      // The state must be saved before the URL is handed out, because the redirect can arrive as
      // soon as initHandler opens it.
      controller.state = generatedState;
      String scopeString;
      // When ID tokens are configured, one decoded scope is appended to a copy of the array. For
      // example, {"a","b"} becomes a three-element copy with the extra scope last, and the
      // caller's array is left unchanged.
      if (controller.configModel.shouldGetIdToken()) {
        final String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
        extendedScopes[extendedScopes.length - 1] = decodeString((byte) (ENCODED[37] - 1), ENCODED[69], ENCODED[35]);
        scopeString = PinValidator.joinScopes(extendedScopes);
      } else {
        scopeString = PinValidator.joinScopes(scopes);
      }
      // Combines the base URL, a code response type, the registered client's identifier, the
      // shared redirect URI, the joined scopes and the saved state.
      initHandler.initAuthorization(new AuthorizeUrlBuilder().baseUrl(controller.configModel.getBaseUrl()).codeResponse()
          .clientId(controller.connectionManager.getRegisteredClient().getIdentifier()).redirectUri(controller.getRedirectUri())
          .scope(scopeString).state(controller.state).build());
    } catch (Throwable throwable) {
      // Lets checked throwables from the reflective calls leave a method that declares none;
      // AuthorizeTask.run gets them unchanged.
      throw rethrowUnchecked(throwable);
    }
  }

  static void requestCurrentPinFlagged(final AuthorizationFlowController controller,
      final MirovelAuthorizationHandler handler) {
    // Same dialog as requestCurrentPin; only the boolean passed to CurrentPinDialogHandler differs.
    DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinDialogHandler(controller, handler, true));
  }

  static void validatePin(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler, final boolean flag) {
    final TokenManager manager = controller.pinManager;
    // The boolean is passed along so that, after the server accepts the refresh, PinTokenCallback
    // can choose between a PIN change and a plain re-store.
    final CurrentPinReadHandler callback = new CurrentPinReadHandler(controller, pin, handler, flag);
    // TokenManager tries to read the stored data with the entered PIN. The result reaches
    // CurrentPinReadHandler through a TokenManager.RefreshTokenReadHandler wrapper.
    manager.readData(pin, new RefreshTokenReadHandler(manager, callback));
  }

  static void requestTokenWithPin(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler, final boolean flag) {
    // The same handler is passed to PinTokenCallback twice, as handler and as resultHandler, so on
    // this path both fields hold one object.
    controller.pinManager.refreshToken(controller.connectionManager.getRegisteredClient(), decodeString((byte) -ENCODED[33], ENCODED[8], (byte) (ENCODED[37] - 1)),
        new PinTokenCallback(controller, handler, flag, pin, handler));
  }

  static void submitPin(final AuthorizationFlowController controller, final char[] pin) {
    // The outcome is reported to controller.authorizationHandler through CreatedPinStorageHandler,
    // not to a handler given by the caller.
    controller.pinManager.storeData(pin, new CreatedPinStorageHandler(controller));
  }

  static void requestNewPin(final AuthorizationFlowController controller, final char[] pin) {
    // The current PIN is kept in NewPinDialogHandler so that, once a valid new PIN is entered,
    // both PINs reach submitPinPair.
    DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new NewPinDialogHandler(controller, pin));
  }

  static void submitPinWithHandler(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler) {
    // Stores the data under the given PIN; the passed handler hears success or error.
    controller.pinManager.storeData(pin, new PinStorageHandler(controller, handler));
  }

  static void resetAndReauthorize(final AuthorizationFlowController controller) {
    // pinManager.clearTokens() runs before the replay. If authorize was never called, the saved scopes and
    // handlers are all null.
    controller.pinManager.clearTokens();
    final String[] savedScopes = controller.scopes;
    final MirovelAuthorizationHandler handler = controller.authorizationHandler;
    final AuthorizationInitHandler savedInitHandler = controller.initHandler;
    // Restarts from client validation with the scopes and handlers saved by the last authorize
    // call.
    controller.connectionManager.validateClient(new ValidationFlowHandler(controller, savedScopes, handler, savedInitHandler));
  }

  static void finishAuthorization(final AuthorizationFlowController controller) {
    // When pinManager.hasRefreshToken() is true, success is not reported here but left to the create-pin dialog
    // callback.
    if (controller.pinManager.hasRefreshToken()) {
      DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new CreatePinDialogHandler(controller));
      return;
    }
    // Reached when no refresh token is held after the code exchange, so no PIN is needed and
    // success is reported immediately.
    controller.authorizationHandler.authorizationSuccess();
  }

  static boolean isPinAccepted(final AuthorizationFlowController controller, final char[] pin) {
    // The minimum length comes from the TaskRunner. PinValidator also receives the create-PIN
    // dialog along with the PIN.
    return new PinValidator(controller.taskRunner.getMinimumPinLength()).isValid(pin, DialogProvider.getInstance().getMirovelCreatePinDialog());
  }

  /**
   * The first array is the current PIN and the second is the new one. NewPinDialogHandler calls
   * submitPinPair(controller, currentPin, pin) in that order.
   */
  static void submitPinPair(final AuthorizationFlowController controller, final char[] pin,
      final char[] secondPin) {
    final TokenManager manager = controller.pinManager;
    // The constructor takes the new PIN first, so the arguments are swapped here. The stored data
    // is then read with the current PIN.
    final PinChangeReadHandler callback = new PinChangeReadHandler(controller, secondPin, pin);
    manager.readData(pin, new RefreshTokenReadHandler(manager, callback));
  }

/**
 * Source table for decodeString. Entries are used both inside call arguments (for example
 * ENCODED[8] - 1) and as step values during decoding, so changing one entry can change several
 * decoded strings. The first argument sets the length as 18 minus its value; for example, 15 gives
 * 3 chars.
 */
static final byte[] ENCODED = {102, -16, -71, -104, -7, -10, 19, -13, 1, 3, 3, -21, 11, -14, -6, 14, -16, -3, -7, -10,
    19, -13, 1, 3, 3, -22, 14, -14, -3, 9, -15, -2, 1, -5, -3, 17, -21, 13, -14, 9, -3, -5, 6, -4, -7, -7, -4,
    16, -2, -4, -16, -2, 9, -2, -3, 9, -11, 3, 3, 11, -3, -14, 11, -16, 9, 7, -23, 3, 2, 4, -11, -22, -1, 10,
    -9, -5, 7, -19, 23, -21, 9, -8, -1, 13, -6, -14, 9, -3};
// Decodes a string from ENCODED: each next char is the previous one minus the table entry minus two.
private static String decodeString(short j,int msgType,byte planeType){int mask=115-msgType;int firstChar=18-j;byte[] src=ENCODED;int offset=71-planeType;byte[] B=new byte[firstChar];int i=0;while(true){B[i++]=(byte)mask;if(i==firstChar)break;final int result=mask-src[offset]-2;++offset;mask=result;}return new String(B,0).intern();}
/**
 * The cast to T is erased, so the throwable is thrown unchanged while the compiler treats it as
 * unchecked. The RuntimeException return type lets callers write throw rethrowUnchecked(...).
 */
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)throws T{throw(T)throwable;} 

  /**
   * A first registration: once the client is registered it is validated and the flow goes on.
   */
  static final class RegistrationFlowHandler implements DynamicClientRegistrationHandler {

    final AuthorizationFlowController controller;
    final MirovelAuthorizationHandler handler;
    final String[] scopes;
    final AuthorizationInitHandler initHandler;

    RegistrationFlowHandler(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler,
        final String[] scopes, final AuthorizationInitHandler initHandler) {
      this.controller = controller;
      this.handler = handler;
      this.scopes = scopes;
      this.initHandler = initHandler;
    }

    /**
     * After a registration the client is validated before authorization starts, exactly like an
     * already registered client.
     */
    @Override
    public void registrationSuccess() {
      AuthorizationFlowController.connectAndAuthorize(controller, scopes, handler, initHandler);
    }

    @Override
    public void registrationError() {
      handler.authorizationError();
    }

    /**
     * Only a bad request maps to the invalid-request callback; both other failures become a
     * general error.
     */
    @Override
    public void registrationErrorBadRequest() {
      handler.authorizationErrorInvalidRequest();
    }

    @Override
    public void registrationErrorInvalidApplication() {
      handler.authorizationError();
    }
  }

  /**
   * The PIN created after a first authorization: a valid one protects the refresh token, an invalid
   * one is asked for again.
   */
  static final class CreatePinDialogHandler implements PinDialogHandler {

    final AuthorizationFlowController controller;

    CreatePinDialogHandler(final AuthorizationFlowController controller) {
      this.controller = controller;
    }

    @Override
    public void pinEntered(final char[] pin) {
      // An invalid PIN goes back through finishAuthorization, which reopens the create-PIN dialog
      // as long as a refresh token is still held.
      if (AuthorizationFlowController.isPinAccepted(controller, pin)) {
        AuthorizationFlowController.submitPin(controller, pin);
      } else {
        AuthorizationFlowController.finishAuthorization(controller);
      }
    }

    @Override
    public void pinCanceled() {
      // Cancelling creation clears the tokens before reporting the error, so no refresh token
      // stays stored without a PIN.
      controller.pinManager.clearTokens();
      controller.authorizationHandler.authorizationError();
    }
  }

  /**
   * The new PIN of a PIN change: a valid one is stored after the current PIN unlocks the refresh
   * token again, an invalid one is asked for again.
   */
  static final class NewPinDialogHandler implements PinDialogHandler {

    final AuthorizationFlowController controller;
    /**
     * Entered in the first step of the PIN change and kept across any repeated prompts for the new
     * PIN.
     */
    final char[] currentPin;

    NewPinDialogHandler(final AuthorizationFlowController controller, final char[] currentPin) {
      this.controller = controller;
      this.currentPin = currentPin;
    }

    @Override
    public void pinEntered(final char[] pin) {
      if (AuthorizationFlowController.isPinAccepted(controller, pin)) {
        AuthorizationFlowController.submitPinPair(controller, currentPin, pin);
      } else {
        AuthorizationFlowController.requestNewPin(controller, currentPin);
      }
    }

    @Override
    public void pinCanceled() {
      // Reports to controller.authorizationHandler. setHandler assigned it the same object it
      // passed to ChangePinTask.
      controller.authorizationHandler.authorizationError();
    }
  }

  /**
   * The refresh token read back under the current PIN during a PIN change; it is stored under the
   * new PIN.
   */
  static final class PinChangeReadHandler implements ReadDataHandler {

    final AuthorizationFlowController controller;
    final char[] newPin;
    final char[] currentPin;

    PinChangeReadHandler(final AuthorizationFlowController controller, final char[] newPin, final char[] currentPin) {
      this.controller = controller;
      this.newPin = newPin;
      this.currentPin = currentPin;
    }

    @Override
    public void readSuccess(final String refreshToken) {
      // A successful read with the current PIN is what matters here. storeData then receives only
      // the new PIN; the read value itself is not passed on.
      AuthorizationFlowController.submitPinWithHandler(controller, newPin, controller.authorizationHandler);
    }

    @Override
    public void readException(final Exception exception) {
      // A read failure under the current PIN ends the change with a general error and no new
      // prompt.
      controller.authorizationHandler.authorizationError();
    }
  }

  /**
   * The refresh token stored under a PIN the user just entered; the handler hears the outcome.
   */
  static final class PinStorageHandler implements StorageHandler {

    final AuthorizationFlowController controller;
    final MirovelAuthorizationHandler handler;

    PinStorageHandler(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler) {
      this.controller = controller;
      this.handler = handler;
    }

    @Override
    public void storageSuccess() {
      // handler is the one passed to submitPinWithHandler, which may differ from
      // controller.authorizationHandler.
      handler.authorizationSuccess();
    }

    @Override
    public void storageError() {
      handler.authorizationError();
    }
  }

  /**
   * A validation of the stored client: with a refresh token stored the current PIN unlocks it, otherwise
   * a new authorization starts. An invalid client was discarded, so it is registered again.
   */
  static final class ValidationFlowHandler implements ValidationLoopHandler {

    final AuthorizationFlowController controller;
    final String[] scopes;
    final MirovelAuthorizationHandler handler;
    final AuthorizationInitHandler initHandler;

    ValidationFlowHandler(final AuthorizationFlowController controller, final String[] scopes,
        final MirovelAuthorizationHandler handler, final AuthorizationInitHandler initHandler) {
      this.controller = controller;
      this.scopes = scopes;
      this.handler = handler;
      this.initHandler = initHandler;
    }

    @Override
    public void validationSuccess() {
      // With a stored refresh token, the user only has to unlock it with the PIN; otherwise a full
      // browser authorization is scheduled.
      if (controller.pinManager.hasRefreshToken()) {
        AuthorizationFlowController.requestCurrentPin(controller, handler);
      } else {
        AuthorizationFlowController.scheduleAuthorization(controller, scopes, handler, initHandler);
      }
    }

    @Override
    public void validationErrorInvalidClient() {
      // Calls authorize again with the same arguments, which also overwrites the saved scopes and
      // handlers with these values.
      controller.authorize(scopes, handler, initHandler);
    }

    @Override
    public void validationError() {
      handler.authorizationError();
    }

    @Override
    public void validationErrorInvalidApplication() {
      handler.authorizationError();
    }

    @Override
    public void validationErrorUnsupportedOS() {
      handler.authorizationError();
    }

    /**
     * A detected loop is reported as a general error, the same as the other validation failures.
     */
    @Override
    public void validationLoopDetected() {
      handler.authorizationError();
    }
  }

  /**
   * Builds the authorize URL and opens it, on the task runner.
   */
  static final class AuthorizeTask implements Runnable {

    final AuthorizationFlowController controller;
    final AuthorizationInitHandler initHandler;
    final String[] scopes;
    final MirovelAuthorizationHandler handler;

    AuthorizeTask(final AuthorizationFlowController controller, final AuthorizationInitHandler initHandler,
        final String[] scopes, final MirovelAuthorizationHandler handler) {
      this.controller = controller;
      this.initHandler = initHandler;
      this.scopes = scopes;
      this.handler = handler;
    }

    @Override
    public void run() {
      // Any throwable from startAuthorization, including those from the reflective state
      // generator, propagates out of run to the TaskRunner.
      AuthorizationFlowController.startAuthorization(controller, initHandler, scopes);
    }
  }

  /**
   * Starts a PIN change on the task runner: the current PIN is asked first.
   */
  static final class ChangePinTask implements Runnable {

    final AuthorizationFlowController controller;
    final MirovelAuthorizationHandler handler;

    ChangePinTask(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler) {
      this.controller = controller;
      this.handler = handler;
    }

    @Override
    public void run() {
      // Passes true for changingPin, so a correct current PIN leads to the new-PIN dialog.
      AuthorizationFlowController.requestCurrentPinFlagged(controller, handler);
    }
  }

  /**
   * The current PIN the user entered; it unlocks the stored refresh token.
   */
  static final class CurrentPinDialogHandler implements PinDialogHandler {

    final AuthorizationFlowController controller;
    final MirovelAuthorizationHandler handler;
    /**
     * Carried through validatePin, CurrentPinReadHandler and PinTokenCallback, where it chooses
     * between asking for a new PIN and re-storing under the same PIN.
     */
    final boolean changingPin;

    CurrentPinDialogHandler(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler,
        final boolean changingPin) {
      this.controller = controller;
      this.handler = handler;
      this.changingPin = changingPin;
    }

    @Override
    public void pinEntered(final char[] pin) {
      AuthorizationFlowController.validatePin(controller, pin, handler, changingPin);
    }

    @Override
    public void pinCanceled() {
      // Cancelling the current-PIN dialog ends either flow with a general error.
      handler.authorizationError();
    }
  }

  /**
   * The refresh token read under the current PIN; the server checks it by refreshing the token.
   */
  static final class CurrentPinReadHandler implements ReadDataHandler {

    final AuthorizationFlowController controller;
    final char[] pin;
    final MirovelAuthorizationHandler handler;
    final boolean changingPin;

    CurrentPinReadHandler(final AuthorizationFlowController controller, final char[] pin,
        final MirovelAuthorizationHandler handler, final boolean changingPin) {
      this.controller = controller;
      this.pin = pin;
      this.handler = handler;
      this.changingPin = changingPin;
    }

    @Override
    public void readSuccess(final String refreshToken) {
      // A successful local read is not enough: the refresh request to the server decides whether
      // the PIN is accepted.
      AuthorizationFlowController.requestTokenWithPin(controller, pin, handler, changingPin);
    }

    @Override
    public void readException(final Exception exception) {
      // A local read failure reports a general error without asking again, unlike an invalid grant
      // from the server.
      handler.authorizationError();
    }
  }

  /**
   * The token refreshed with the refresh token the current PIN unlocked. On success the new refresh
   * token is stored under the same PIN, or, during a PIN change, a new PIN is asked for. A wrong PIN
   * is asked for again; a PIN change handler hears it with the attempts left.
   */
  static final class PinTokenCallback implements RequestCallback {

    final AuthorizationFlowController controller;
    final MirovelAuthorizationHandler handler;
    final boolean changingPin;
    final char[] pin;
    /**
     * On the path through requestTokenWithPin this is the same object as handler; the instanceof
     * checks below decide how PIN failures are reported.
     */
    final MirovelAuthorizationHandler resultHandler;

    PinTokenCallback(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler,
        final boolean changingPin, final char[] pin, final MirovelAuthorizationHandler resultHandler) {
      this.controller = controller;
      this.handler = handler;
      this.changingPin = changingPin;
      this.pin = pin;
      this.resultHandler = resultHandler;
    }

    @Override
    public void requestSuccess() {
      // During a PIN change the current PIN is kept for the next step; otherwise the refresh token
      // is stored again under the same PIN.
      if (changingPin) {
        AuthorizationFlowController.requestNewPin(controller, pin);
      } else {
        AuthorizationFlowController.submitPinWithHandler(controller, pin, resultHandler);
      }
    }

    @Override
    public void requestErrorInvalidGrant(final int counterValue) {
      // A change-PIN handler receives the server's counter value; any other handler sees the
      // current-PIN dialog again, without the counter.
      if (resultHandler instanceof ChangePinAuthorizationHandler) {
        ((ChangePinAuthorizationHandler) resultHandler).invalidPin(counterValue);
      } else {
        AuthorizationFlowController.requestCurrentPin(controller, handler);
      }
    }

    @Override
    public void requestErrorTooManyPinFailures() {
      // Outside a PIN change, too many failures clear the tokens and restart from client
      // validation through resetAndReauthorize.
      if (resultHandler instanceof ChangePinAuthorizationHandler) {
        ((ChangePinAuthorizationHandler) resultHandler).tooManyPinFailures();
      } else {
        AuthorizationFlowController.resetAndReauthorize(controller);
      }
    }

    @Override
    public void requestErrorInvalidRequest() {
      // The remaining server errors go to resultHandler; only invalid request and invalid scope
      // get their own callbacks.
      resultHandler.authorizationErrorInvalidRequest();
    }

    @Override
    public void requestErrorInvalidScope() {
      resultHandler.authorizationErrorInvalidScope();
    }

    @Override
    public void requestError() {
      resultHandler.authorizationError();
    }

    @Override
    public void requestErrorInvalidApplication() {
      resultHandler.authorizationError();
    }

    @Override
    public void requestErrorInvalidGrantType() {
      resultHandler.authorizationError();
    }

    @Override
    public void requestErrorNotAuthenticated() {
      resultHandler.authorizationError();
    }

    @Override
    public void requestErrorUnauthorizedClient() {
      resultHandler.authorizationError();
    }
  }

  /**
   * The refresh token stored under the PIN created after a first authorization.
   */
  static final class CreatedPinStorageHandler implements StorageHandler {

    final AuthorizationFlowController controller;

    CreatedPinStorageHandler(final AuthorizationFlowController controller) {
      this.controller = controller;
    }

    @Override
    public void storageSuccess() {
      // Completes the first-authorization path; the handler is read from the controller when
      // storage finishes.
      controller.authorizationHandler.authorizationSuccess();
    }

    @Override
    public void storageError() {
      controller.authorizationHandler.authorizationError();
    }
  }

  /**
   * The authorization code exchanged for tokens: on success the flow finishes, errors map onto the
   * authorization handler.
   */
  static final class CodeExchangeCallback implements RequestCallback {

    final AuthorizationFlowController controller;
    final MirovelAuthorizationHandler handler;

    CodeExchangeCallback(final AuthorizationFlowController controller, final MirovelAuthorizationHandler handler) {
      this.controller = controller;
      this.handler = handler;
    }

    @Override
    public void requestSuccess() {
      // finishAuthorization either opens the create-PIN dialog or reports success immediately,
      // depending on whether a refresh token is held.
      AuthorizationFlowController.finishAuthorization(controller);
    }

    @Override
    public void requestErrorInvalidRequest() {
      handler.authorizationErrorInvalidRequest();
    }

    @Override
    public void requestErrorInvalidScope() {
      handler.authorizationErrorInvalidScope();
    }

    @Override
    public void requestError() {
      handler.authorizationError();
    }

    @Override
    public void requestErrorInvalidApplication() {
      handler.authorizationError();
    }

    /**
     * During the code exchange the counter value is ignored and an invalid grant becomes a general
     * error.
     */
    @Override
    public void requestErrorInvalidGrant(final int counterValue) {
      handler.authorizationError();
    }

    @Override
    public void requestErrorInvalidGrantType() {
      handler.authorizationError();
    }

    @Override
    public void requestErrorNotAuthenticated() {
      handler.authorizationError();
    }

    @Override
    public void requestErrorTooManyPinFailures() {
      // PIN failure errors have no PIN in play here, so they become a general error like the other
      // server errors.
      handler.authorizationError();
    }

    @Override
    public void requestErrorUnauthorizedClient() {
      handler.authorizationError();
    }
  }
}
