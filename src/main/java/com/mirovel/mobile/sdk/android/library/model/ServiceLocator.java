/*
 * init builds the parts in dependency order and keeps them in static fields, so each accessor
 * returns null before the first init. After a later init, the accessors return the newest set.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.entity.DcrResponse;

/**
 * Creates the SDK's parts for one setup and joins them; the static accessors hand them out.
 */
public final class ServiceLocator {

  private static JwsValidator jwsValidator;
  private static TokenManager tokenManager;
  private static ClientRegistrar clientRegistrar;
  private static TaskRunner taskRunner;
  private static AuthorizationFlowController flowController;
  private static EnrollmentManager enrollmentManager;
  private static AuthenticationRequestHandler authenticationRequestHandler;
  private static PayloadEncryptionSession payloadSession;

  public static void init(final MirovelClientConfigModel config, final Context context) {
    jwsValidator = new JwsValidator(config, context);
    tokenManager = new TokenManager(config, jwsValidator, context);
    // The listener reads the static fields when it fires, not when it is created, so it acts on
    // the jwsValidator and payloadSession current at that time. payloadSession is assigned only
    // after the registrar exists, so the listener must not fire from inside the registrar's
    // constructor.
    clientRegistrar = new ClientRegistrar(new DcrResponseListener() {
      @Override
      public void onDcrResponse(final DcrResponse dcrResponse) {
        // A new client has new credentials: the id token model follows it and the payload
        // session is negotiated again with them.
        jwsValidator.store(dcrResponse);
        payloadSession.reset();
      }
    }, config, context);
    // Needs the registrar because its client id and secret are read from the registered client on
    // each call.
    payloadSession = new PayloadEncryptionSession(clientRegistrar);
    taskRunner = new TaskRunner();
    // Each constructor receives parts created above it, so moving a line up would pass a null
    // field on the first init.
    flowController = new AuthorizationFlowController(tokenManager, clientRegistrar, config, taskRunner);
    enrollmentManager = new EnrollmentManager(config, clientRegistrar, tokenManager, flowController, context);
    authenticationRequestHandler = new AuthenticationRequestHandler(config, tokenManager, clientRegistrar, enrollmentManager);
  }

  public static ClientRegistrar getClientRegistrar() {
    return clientRegistrar;
  }

  public static TokenManager getTokenManager() {
    return tokenManager;
  }

  public static EnrollmentManager getEnrollmentManager() {
    return enrollmentManager;
  }

  public static AuthenticationRequestHandler getAuthenticationRequestHandler() {
    return authenticationRequestHandler;
  }

  public static AuthorizationFlowController getAuthorizationFlowController() {
    return flowController;
  }

  public static TaskRunner getTaskRunner() {
    return taskRunner;
  }

  public static JwsValidator getJwsValidator() {
    return jwsValidator;
  }

  public static PayloadEncryptionSession getPayloadEncryptionSession() {
    return payloadSession;
  }
}
