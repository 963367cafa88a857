/*
 * Callback for a confirmation: confirmed on accept, canceled on refusal.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialogHandler {

  void confirmed();

  void canceled();
}
