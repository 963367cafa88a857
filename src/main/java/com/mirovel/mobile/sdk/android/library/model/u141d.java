package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.entity.DcrResponse;

/**
 * Creates the SDK's parts for one setup and joins them; the static accessors hand them out.
 */
public final class u141d {

  private static JwsValidator jwsValidator;
  private static TokenManager tokenManager;
  private static ClientRegistrar clientRegistrar;
  private static u2ca taskRunner;
  private static AuthorizationFlowController flowController;
  private static EnrollmentManager enrollmentManager;
  private static AuthenticationRequestHandler authenticationRequestHandler;
  private static PayloadEncryptionSession payloadSession;

  public static void ˊ(final MirovelClientConfigModel config, final Context context) {
    jwsValidator = new JwsValidator(config, context);
    tokenManager = new TokenManager(config, jwsValidator, context);
    clientRegistrar = new ClientRegistrar(new DcrResponseListener() {
      @Override
      public void onDcrResponse(final DcrResponse dcrResponse) {
        // A new client has new credentials: the id token model follows it and the payload
        // session is negotiated again with them.
        jwsValidator.store(dcrResponse);
        payloadSession.ˎ();
      }
    }, config, context);
    payloadSession = new PayloadEncryptionSession(clientRegistrar);
    taskRunner = new u2ca();
    flowController = new AuthorizationFlowController(tokenManager, clientRegistrar, config, taskRunner);
    enrollmentManager = new EnrollmentManager(config, clientRegistrar, tokenManager, flowController, context);
    authenticationRequestHandler = new AuthenticationRequestHandler(config, tokenManager, clientRegistrar, enrollmentManager);
  }

  public static ClientRegistrar ˊ() {
    return clientRegistrar;
  }

  public static TokenManager ˋ() {
    return tokenManager;
  }

  public static EnrollmentManager ˎ() {
    return enrollmentManager;
  }

  public static AuthenticationRequestHandler ˏ() {
    return authenticationRequestHandler;
  }

  public static AuthorizationFlowController ᐝ() {
    return flowController;
  }

  public static u2ca ʻ() {
    return taskRunner;
  }

  public static JwsValidator ʼ() {
    return jwsValidator;
  }

  public static PayloadEncryptionSession ʽ() {
    return payloadSession;
  }
}
