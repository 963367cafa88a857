/*
 * Asks for a new PIN and, through its parent, is told which PIN rule was broken.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface MirovelCreatePinDialog extends MirovelPinValidationDialog {

  void createPin(PinDialogHandler handler);
}
