/*
 * Client validation callbacks plus validationLoopDetected, for a validation that found itself
 * looping.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ValidateClientHandler;

public interface ValidationLoopHandler extends ValidateClientHandler {

    void validationLoopDetected();
}
