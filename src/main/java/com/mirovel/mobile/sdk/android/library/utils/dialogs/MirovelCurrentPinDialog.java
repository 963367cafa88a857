/*
 * Asks for the user's existing PIN and hands it to the handler.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface MirovelCurrentPinDialog {

  void getCurrentPin(PinDialogHandler handler);
}
