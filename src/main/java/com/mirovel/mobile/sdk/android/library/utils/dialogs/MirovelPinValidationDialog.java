package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Told which PIN rule a PIN breaks.
 */
public interface MirovelPinValidationDialog {

  void pinTooShort(int minimumLength);

  void pinNotNumeric();
}
