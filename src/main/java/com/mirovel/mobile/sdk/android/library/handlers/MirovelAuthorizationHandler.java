/*
 * Outcome callbacks of an authorization, one success and four errors; adapters in this package map
 * them onto other handlers.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelAuthorizationHandler {

    void authorizationSuccess();

    void authorizationError();

    void authorizationErrorInvalidRequest();

    void authorizationErrorInvalidScope();

    void authorizationErrorInvalidState();
}
