/*
 * Asks confirmation for an action; the handler hears the user's answer.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialog {

  void showDialog(String message, String action, ConfirmationDialogHandler confirmationDialogHandler);
}
