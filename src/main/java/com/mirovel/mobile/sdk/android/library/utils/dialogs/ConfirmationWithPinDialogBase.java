/*
 * Routes PIN confirmations to an app-supplied dialog when one is set; otherwise it shows the
 * default PIN entry alert and relays its result to the caller's handler.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.MirovelClient;

/**
 * Confirmation with PIN: the app's dialog when it set one, otherwise an alert with a PIN field.
 */
public class ConfirmationWithPinDialogBase implements ConfirmationWithPin {

  /**
   * Null until the app supplies a dialog; setting null again restores the default alert.
   */
  private ConfirmationWithPin confirmationWithPin;

  public void setConfirmationWithPin(final ConfirmationWithPin confirmationWithPin) {
    this.confirmationWithPin = confirmationWithPin;
  }

  @Override
  public void showDialog(final String message, final int attempts, final int maxAttempts, final Handler handler) {
    if (confirmationWithPin != null) {
      confirmationWithPin.showDialog(message, attempts, maxAttempts, handler);
      return;
    }
    // The default alert puts the count in its title, so message "Sign" with 2 of 3 attempts reads
    // "Sign (2/3)".
    PinEntryDialog.show(MirovelClient.getInstance().getContext(), message + " (" + attempts + "/" + maxAttempts + ")",
        new PinDialogHandler() {
          @Override
          public void pinEntered(final char[] pin) {
            handler.confirmed(pin);
          }

          @Override
          public void pinCanceled() {
            handler.canceled();
          }
        });
  }
}
