/*
 * Callbacks for registering this client with the server: one success and three kinds of failure.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface DynamicClientRegistrationHandler {

    void registrationSuccess();

    void registrationError();

    void registrationErrorBadRequest();

    void registrationErrorInvalidApplication();
}
