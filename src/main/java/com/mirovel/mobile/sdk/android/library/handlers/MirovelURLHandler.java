/*
 * Lets the app open a URI that the SDK hands over.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

import android.net.Uri;

public interface MirovelURLHandler {

    void onOpenURL(Uri uri);
}
