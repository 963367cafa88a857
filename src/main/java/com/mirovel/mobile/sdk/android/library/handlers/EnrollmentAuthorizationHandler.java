/*
 * Maps authorization failures onto the enrollment handler: an invalid request becomes
 * enrollmentInvalidRequest, while a general error, an invalid scope or an invalid state all become
 * enrollmentError. authorizationSuccess stays abstract, so each subclass decides what follows a
 * successful authorization, reaching the app through the protected enrollmentHandler.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Authorizes before an enrollment; a failed authorization ends the enrollment with an error.
 */
public abstract class EnrollmentAuthorizationHandler implements MirovelAuthorizationHandler {

    protected final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

    public EnrollmentAuthorizationHandler(final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public void authorizationError() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        enrollmentHandler.enrollmentInvalidRequest();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidState() {
        enrollmentHandler.enrollmentError();
    }
}
