/*
 * Builds the button labels for a confirmation prompt, then opens an alert whose two buttons report
 * back to the caller's handler. The label strings come from decode(), which reads a shared byte
 * table. The action chooses both the label pair and, through the selector, the alert to show. The
 * selector must be set before setContext or showDialog is called.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Confirmation dialog that tells its handler whether the user confirmed or canceled.
 */
public class ConfirmationDialogBase implements ConfirmationDialog {

  /**
   * Read by decode(), which adds its entries to a running value; some entries also serve as
   * decode() arguments.
   */
  private static final byte[] data = {48, -63, 92, -51, 38, -5, 5, 8, 36, 12, 14, 23, 2, -9, 0, 12, 9, -8, -3, 1, 22, -12, 23, 4, 13, -80, 76, 13, -80, 81, 4, 8, -81, 80, -5, 37, 3, 5, 14, 7};
  private static int seed = 244;
  private ConfirmationDialogSelector confirmationDialogSelector;

  public void setContext(Context context) {
    confirmationDialogSelector.setContext(context);
  }

  public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector){
    this.confirmationDialogSelector = confirmationDialogSelector;
  }

  @Override
  public void showDialog(String message, String action, ConfirmationDialogHandler confirmationDialogHandler) {
    String accept = decode((byte) (seed & 0x28), data[14], data[7]);
    String decline = decode((byte)29, (byte)27, (byte)10);
    // The action must be non-null because equals is called on it; a matching action swaps in a
    // second label pair.
    if (action.equals(decode(data[14], (byte) (data[14] | 0x18), data[12]))) {
      accept = decode((byte) (data[20] - 1), (byte) ((byte) (data[20] - 1) | 0xa), data[16]);
      decline = decode(data[24], data[24], data[14]);
    }

    // Passes a null title; the positive click maps to confirmed() and the negative click to
    // canceled().
    confirmationDialogSelector.selectConfirmationDialog(action).showAlert(null, message, accept, decline, new AlertInterface.AlertHandler() {
      @Override
      public void alertPositiveClick() {
        confirmationDialogHandler.confirmed();
      }

      @Override
      public void alertNegativeClick() {
        confirmationDialogHandler.canceled();
      }
    });
  }

  // builds a string from the running sum of the table entries
  private static String decode(byte charBase, byte indexBase, byte lengthBase) {
    // Output length is 14 - lengthBase; for example, lengthBase 10 yields 4 bytes and reads 3
    // table entries.
    int index = 35 - indexBase;
    int pos = 0;
    int last = 14 - lengthBase;
    int value = 97 - charBase;
    byte[] array = new byte[last];

    for (last--; ; ++index, ++pos) {
      array[pos] = (byte) value;
      if (pos != last) {
        value = value + data[index] - 3;
        continue;
      }

      break;
    }

    // The deprecated high-byte constructor sets each char's upper byte to zero.
    return new String(array, 0).intern();
  }
}
