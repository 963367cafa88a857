package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Asks the user to confirm a transaction with the PIN, telling how many PIN answers were used.
 */
public interface ConfirmationWithPin {

  void showDialog(String message, int attempts, int maxAttempts, Handler handler);

  interface Handler {

    void confirmed(char[] pin);

    void canceled();
  }
}
