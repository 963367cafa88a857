package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Receives the PIN a PIN dialog asked for, or hears that the user canceled it.
 */
public interface PinDialogHandler {

  void pinEntered(char[] pin);

  void pinCanceled();
}
