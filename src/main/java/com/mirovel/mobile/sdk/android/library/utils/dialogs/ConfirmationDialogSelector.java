package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Chooses the alert a confirmation is shown with, by the transaction's action.
 */
public interface ConfirmationDialogSelector {

  void setContext(Context context);

  AlertInterface selectConfirmationDialog(String action);
}
