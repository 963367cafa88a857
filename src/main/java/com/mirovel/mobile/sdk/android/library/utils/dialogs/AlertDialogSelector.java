/*
 * Acts as both the selector and the alert it selects: every action gets this same object, and
 * showAlert builds a non-cancelable two-button AlertDialog whose buttons forward to the given
 * handler. The context set through setContext is used when present, otherwise the client
 * singleton's context.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mirovel.mobile.sdk.android.library.MirovelClient;

/**
 * The default confirmation: a plain alert on the app's context for every action.
 */
final class AlertDialogSelector implements ConfirmationDialogSelector, AlertInterface {

  private Context context;

  @Override
  public void setContext(final Context context) {
    this.context = context;
  }

  @Override
  public AlertInterface selectConfirmationDialog(final String action) {
    // The action is ignored; one alert style serves every action.
    return this;
  }

  @Override
  public void showAlert(final String title, final String message, final String positiveButton, final String negativeButton,
      final AlertHandler alertHandler) {
    // Falls back to the client's context while none was set, and setContext(null) brings that
    // fallback back.
    new AlertDialog.Builder(context != null ? context : MirovelClient.getInstance().getContext())
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            alertHandler.alertPositiveClick();
          }
        })
        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            alertHandler.alertNegativeClick();
          }
        })
        .show();
  }
}
