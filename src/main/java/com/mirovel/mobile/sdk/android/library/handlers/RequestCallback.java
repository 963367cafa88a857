/*
 * Declares one success and nine error callbacks that end a token request;
 * TokenValidatorTokenApiCallback ends one through requestSuccess or requestError, depending on the
 * id token's verdict.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * The outcomes of a request to the token endpoint.
 */
public interface RequestCallback {

    void requestSuccess();

    void requestError();

    void requestErrorInvalidApplication();

    void requestErrorInvalidGrant(int counterValue);

    void requestErrorInvalidGrantType();

    void requestErrorInvalidRequest();

    void requestErrorInvalidScope();

    void requestErrorNotAuthenticated();

    void requestErrorTooManyPinFailures();

    void requestErrorUnauthorizedClient();
}
