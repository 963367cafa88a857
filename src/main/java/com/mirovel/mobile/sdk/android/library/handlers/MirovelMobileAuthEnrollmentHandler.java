/*
 * Outcomes of enrolling for mobile authentication: success, a general error or one of four
 * specific refusals.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelMobileAuthEnrollmentHandler {

    void enrollmentSuccess();

    void enrollmentError();

    void enrollmentInvalidRequest();

    void enrollmentInvalidClientCredentials();

    void enrollmentDeviceAlreadyEnrolled();

    void enrollmentUserAlreadyEnrolled();
}
