/*
 * Called with the server's answer once a client is registered; ServiceLocator's listener stores it
 * and resets the payload session.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.DcrResponse;

public interface DcrResponseListener {

    void onDcrResponse(DcrResponse dcrResponse);
}
