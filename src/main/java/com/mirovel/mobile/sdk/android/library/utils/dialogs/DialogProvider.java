/*
 * Process-wide holder of the dialogs the SDK shows; setInstance must run before getInstance, which
 * otherwise returns null. Each setInstance call drops earlier overrides and starts from the
 * defaults: one PinEntryDialog for both create and current PIN, a confirmation object given the
 * alert selector, and a PIN confirmation object with no app dialog.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Hands out the dialogs the SDK shows: the defaults, or those the app set.
 */
public final class DialogProvider {

  private static DialogProvider instance;

  private MirovelCreatePinDialog mirovelCreatePinDialog;
  private MirovelCurrentPinDialog mirovelCurrentPinDialog;
  private final ConfirmationDialogBase confirmationDialog;
  private final ConfirmationWithPinDialogBase confirmationWithPinDialog;

  private DialogProvider() {
    // A single object fills both PIN roles, so replacing one of them through its setter leaves the
    // other on the default.
    final PinEntryDialog pinDialog = new PinEntryDialog();
    mirovelCreatePinDialog = pinDialog;
    mirovelCurrentPinDialog = pinDialog;
    confirmationDialog = new ConfirmationDialogBase();
    confirmationDialog.setConfirmationDialogSelector(new AlertDialogSelector());
    confirmationWithPinDialog = new ConfirmationWithPinDialogBase();
  }

  public static void setInstance() {
    instance = new DialogProvider();
  }

  public static DialogProvider getInstance() {
    return instance;
  }

  public MirovelCreatePinDialog getMirovelCreatePinDialog() {
    return mirovelCreatePinDialog;
  }

  public void setMirovelCreatePinDialog(final MirovelCreatePinDialog dialog) {
    mirovelCreatePinDialog = dialog;
  }

  public MirovelCurrentPinDialog getMirovelCurrentPinDialog() {
    return mirovelCurrentPinDialog;
  }

  public void setMirovelCurrentPinDialog(final MirovelCurrentPinDialog dialog) {
    mirovelCurrentPinDialog = dialog;
  }

  public ConfirmationDialog getConfirmationDialog() {
    return confirmationDialog;
  }

  /**
   * The selector is handed to the existing confirmation object, as setConfirmationWithPinDialog
   * does for the PIN object, so the objects these getters return stay the same across setter
   * calls.
   */
  public void setConfirmationDialogSelector(final ConfirmationDialogSelector selector) {
    confirmationDialog.setConfirmationDialogSelector(selector);
  }

  public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
    return confirmationWithPinDialog;
  }

  public void setConfirmationWithPinDialog(final ConfirmationWithPin dialog) {
    confirmationWithPinDialog.setConfirmationWithPin(dialog);
  }
}
