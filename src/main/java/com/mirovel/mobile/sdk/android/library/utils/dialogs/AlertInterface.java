/*
 * Shows a two-button alert and reports which button the user pressed through AlertHandler's two
 * callbacks.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface AlertInterface {

  void showAlert(String title, String message, String positiveButton, String negativeButton, AlertHandler alertHandler);

  interface AlertHandler {

    void alertPositiveClick();

    void alertNegativeClick();
  }
}
