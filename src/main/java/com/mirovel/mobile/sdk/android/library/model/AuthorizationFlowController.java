package com.mirovel.mobile.sdk.android.library.model;

import android.net.Uri;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.util.Arrays;

import unnamed.ReflectionHelper;
import unnamed.AuthorizeUrlBuilder;

/**
 * Holds one authorization attempt at a time: the scopes, handlers and state of the latest
 * authorize call live in fields and are overwritten by the next call.
 */
public final class AuthorizationFlowController {

  final TokenManager pinManager;
  final ClientRegistrar connectionManager;
  final TaskRunner taskRunner;
  final MirovelClientConfigModel configModel;
  String state;
  MirovelAuthorizationHandler authorizationHandler;
  AuthorizationInitHandler initHandler;
  String[] scopes;

  public AuthorizationFlowController(final TokenManager pinManager, final ClientRegistrar connectionManager,
      final MirovelClientConfigModel configModel, final TaskRunner taskRunner) {
    this.pinManager = pinManager;
    this.connectionManager = connectionManager;
    this.configModel = configModel;
    this.taskRunner = taskRunner;
  }

  public boolean isAvailable() {
    return pinManager.hasAccessToken();
  }

  public void authorize(final String[] scopes, final MirovelAuthorizationHandler handler,
      final AuthorizationInitHandler initHandler) {
    // Stored before the connection call so that resetAndReauthorize can replay the same request
    // with the same scopes and handlers.
    this.authorizationHandler = handler;
    this.initHandler = initHandler;
    this.scopes = scopes;
    if (connectionManager.isRegistered()) {
      connectionManager.validateClient(new AuthorizationFlowController$6(this, scopes, handler, initHandler));
    } else {
      connectionManager.registerClient(new AuthorizationFlowController$1(this, handler, scopes, initHandler));
    }
  }

  public void setHandler(final com.mirovel.mobile.sdk.android.library.handlers.ChangePinAuthorizationHandler handler) {
    this.authorizationHandler = handler;
    // The task is scheduled only when pinManager.hasRefreshToken() is true; otherwise only the handler is
    // replaced.
    if (pinManager.hasRefreshToken()) {
      taskRunner.run(new AuthorizationFlowController$8(this, handler));
    }
  }

  /**
   * handles the URL redirected from OAuth authorization: checks the state, reports errors
   * or exchanges the received code
   */
  public void handleRedirect(final Uri uri) {
    final String stateParam = uri.getQueryParameter(decodeString((byte) ENCODED[37], (byte) (ENCODED[8] - 1), (byte) ((ENCODED[8] - 1) | 0x25)));
    // State is checked first, so an error or code from a redirect that does not match the last
    // generated state is never reported. A null state, meaning no authorization was started,
    // rejects every redirect.
    if (state == null || !state.equals(stateParam)) {
      authorizationHandler.authorizationErrorInvalidState();
      return;
    }
    final String errorParam = uri
        .getQueryParameter(decodeString((byte) ENCODED[37], (byte) ENCODED[15], (byte) 41));
    // An error parameter wins over any code, and each branch returns, so exactly one handler
    // callback fires per redirect.
    if (errorParam != null) {
      if (errorParam.equals(decodeString((byte) -ENCODED[33], (byte) ENCODED[73], (byte) 53))) {
        authorizationHandler.authorizationErrorInvalidScope();
        return;
      } else if (errorParam.equals(decodeString((byte) ENCODED[9], (byte) ENCODED[73], (byte) 67))) {
        authorizationHandler.authorizationErrorInvalidRequest();
        return;
      } else {
        authorizationHandler.authorizationError();
        return;
      }
    }

    final String code = uri.getQueryParameter(decodeString((byte) ENCODED[15], (byte) ENCODED[47], (byte) 33));
    // A missing and an empty code both end in the generic authorizationError.
    if (code == null || code.equals("")) {
      authorizationHandler.authorizationError();
      return;
    }
    final com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeGrant entity =
        new com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeGrant((decodeString((byte) (ENCODED[8] - 1), (byte) ((ENCODED[8] - 1) | 0x12), (byte) (ENCODED[8] - 1))), getRedirectUri(), code);
    pinManager.authenticate(entity, connectionManager.getRegisteredClient(), new AuthorizationFlowController$13(this, authorizationHandler));
  }

  String getRedirectUri() {
    // The second part is built from the same arguments as the host checked in shouldIgnore, so the
    // redirect URI sent out and the one accepted back stay in sync.
    return configModel.getAppScheme() + decodeString((byte) -ENCODED[30], 57, (byte) ENCODED[6]) + decodeString((byte) ENCODED[42], (byte) ENCODED[65], (byte) 30);
  }

  // Only a redirect to the app scheme and the expected host, with a handler set, is handled.
  public boolean shouldIgnore(final Uri uri) {
    return (uri == null ||!uri.getScheme()
        .equals(configModel.getAppScheme()) || !uri.getHost()
        .equals(decodeString((byte) ENCODED[42], (byte) ENCODED[65], (byte) 30))) || authorizationHandler == null;
  }

  static void requestCurrentPin(final AuthorizationFlowController controller,
      final MirovelAuthorizationHandler handler) {
    DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new AuthorizationFlowController$9(controller, handler, false));
  }

  static void scheduleAuthorization(final AuthorizationFlowController controller, final String[] scopes,
      final MirovelAuthorizationHandler handler, final AuthorizationInitHandler initHandler) {
    controller.taskRunner.run(new AuthorizationFlowController$7(controller, initHandler, scopes, handler));
  }

  static void connectAndAuthorize(final AuthorizationFlowController controller, final String[] scopes,
      final MirovelAuthorizationHandler handler, final AuthorizationInitHandler initHandler) {
    controller.connectionManager.validateClient(new AuthorizationFlowController$6(controller, scopes, handler, initHandler));
  }

  static void startAuthorization(final AuthorizationFlowController controller, final AuthorizationInitHandler initHandler,
      final String[] scopes) {
    try {
      // the state value comes from a generator class that is loaded by name
      Object generator;
      try {
        // Reflection wraps the constructor's or method's own exception, and getCause unwraps it so
        // that exception propagates.
        generator = ReflectionHelper.loadClass("con").getDeclaredConstructor(null).newInstance(null);
      } catch (Throwable e) {
        throw e.getCause() != null ? e.getCause() : e;
      }
      String generatedState;
      try {
        Object[] args = {24};
        generatedState = (String) ReflectionHelper.loadClass("con").getMethod("\u02ca", int.class).invoke(generator, args);
      } catch (Throwable e) {
        throw e.getCause() != null ? e.getCause() : e;
      }
      // Saved before the URL is built, so handleRedirect compares against exactly the value sent
      // in this request.
      controller.state = generatedState;
      String scopeString;
      if (controller.configModel.shouldGetIdToken()) {
        // Copies into a new array one longer, leaving the caller's array untouched; for example, 2
        // scopes become 3 entries with the extra scope last.
        final String[] extendedScopes = Arrays.copyOf(scopes, scopes.length + 1);
        extendedScopes[extendedScopes.length - 1] = decodeString((byte) (ENCODED[37] - 1), (byte) ENCODED[69], (byte) ENCODED[35]);
        scopeString = PinValidator.joinScopes(extendedScopes);
      } else {
        scopeString = PinValidator.joinScopes(scopes);
      }
      initHandler.initAuthorization(new AuthorizeUrlBuilder().baseUrl(controller.configModel.getBaseUrl()).codeResponse()
          .clientId(controller.connectionManager.getRegisteredClient().getIdentifier()).redirectUri(controller.getRedirectUri())
          .scope(scopeString).state(controller.state).build());
    } catch (Throwable throwable) {
      // Never returns normally; the throw keyword only lets the method end without a return.
      throw rethrowUnchecked(throwable);
    }
  }

  static void requestCurrentPinFlagged(final AuthorizationFlowController controller,
      final MirovelAuthorizationHandler handler) {
    // Same dialog as requestCurrentPin; only the boolean passed to AuthorizationFlowController$9 differs.
    DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new AuthorizationFlowController$9(controller, handler, true));
  }

  static void validatePin(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler, final boolean flag) {
    final TokenManager manager = controller.pinManager;
    final AuthorizationFlowController$10 callback = new AuthorizationFlowController$10(controller, pin, handler, flag);
    manager.readData(pin, new TokenManager$6(manager, callback));
  }

  static void requestTokenWithPin(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler, final boolean flag) {
    controller.pinManager.refreshToken(controller.connectionManager.getRegisteredClient(), decodeString((byte) -ENCODED[33], (byte) ENCODED[8], (byte) (ENCODED[37] - 1)),
        new AuthorizationFlowController$11(controller, handler, flag, pin, handler));
  }

  static void submitPin(final AuthorizationFlowController controller, final char[] pin) {
    controller.pinManager.storeData(pin, new AuthorizationFlowController$12(controller));
  }

  static void requestNewPin(final AuthorizationFlowController controller, final char[] pin) {
    DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new AuthorizationFlowController$3(controller, pin));
  }

  static void submitPinWithHandler(final AuthorizationFlowController controller, final char[] pin,
      final MirovelAuthorizationHandler handler) {
    controller.pinManager.storeData(pin, new AuthorizationFlowController$5(controller, handler));
  }

  static void resetAndReauthorize(final AuthorizationFlowController controller) {
    // pinManager.clearTokens() runs before the replay. If authorize was never called, the saved scopes and
    // handlers are all null.
    controller.pinManager.clearTokens();
    final String[] savedScopes = controller.scopes;
    final MirovelAuthorizationHandler handler = controller.authorizationHandler;
    final AuthorizationInitHandler savedInitHandler = controller.initHandler;
    controller.connectionManager.validateClient(new AuthorizationFlowController$6(controller, savedScopes, handler, savedInitHandler));
  }

  static void finishAuthorization(final AuthorizationFlowController controller) {
    // When pinManager.hasRefreshToken() is true, success is not reported here but left to the create-pin dialog
    // callback.
    if (controller.pinManager.hasRefreshToken()) {
      DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new AuthorizationFlowController$2(controller));
      return;
    }
    controller.authorizationHandler.authorizationSuccess();
  }

  static boolean isPinAccepted(final AuthorizationFlowController controller, final char[] pin) {
    return new PinValidator(controller.taskRunner.getMinimumPinLength()).isValid(pin, DialogProvider.getInstance().getMirovelCreatePinDialog());
  }

  static void submitPinPair(final AuthorizationFlowController controller, final char[] pin,
      final char[] secondPin) {
    final TokenManager manager = controller.pinManager;
    final AuthorizationFlowController$4 callback = new AuthorizationFlowController$4(controller, secondPin, pin);
    manager.readData(pin, new TokenManager$6(manager, callback));
  }

static final byte[] ENCODED = {102, -16, -71, -104, -7, -10, 19, -13, 1, 3, 3, -21, 11, -14, -6, 14, -16, -3, -7, -10,
    19, -13, 1, 3, 3, -22, 14, -14, -3, 9, -15, -2, 1, -5, -3, 17, -21, 13, -14, 9, -3, -5, 6, -4, -7, -7, -4,
    16, -2, -4, -16, -2, 9, -2, -3, 9, -11, 3, 3, 11, -3, -14, 11, -16, 9, 7, -23, 3, 2, 4, -11, -22, -1, 10,
    -9, -5, 7, -19, 23, -21, 9, -8, -1, 13, -6, -14, 9, -3};
// Decodes a string from ENCODED: each next char is the previous one minus the table entry minus two.
private static String decodeString(short j,int msgType,byte planeType){int mask=115-msgType;int firstChar=18-j;byte[] src=ENCODED;int offset=71-planeType;byte[] B=new byte[firstChar];int i=0;while(true){B[i++]=(byte)mask;if(i==firstChar)break;final int result=mask-src[offset]-2;++offset;mask=result;}return new String(B,0).intern();}
/**
 * The unchecked cast to T is erased, so the original throwable, checked or not, is thrown
 * unchanged without a throws clause.
 */
private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)throws T{throw(T)throwable;} }
