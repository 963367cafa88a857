/*
 * Supplies the default PIN dialogs: both PIN requests and the PIN confirmation fallback go through
 * the static show, which puts a masked numeric field in a non-cancelable alert and passes the
 * typed digits or a cancel to the handler. Rule breaks are reported as long toasts instead of
 * dialogs. The instance methods take their context from the client singleton, so that context must
 * be available before any of them runs.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.mirovel.mobile.sdk.android.library.MirovelClient;

/**
 * The default PIN dialogs: an alert with a PIN field on the app's context, for a new PIN and for
 * the current one.
 */
final class PinEntryDialog implements MirovelCreatePinDialog, MirovelCurrentPinDialog {

  @Override
  public void createPin(final PinDialogHandler handler) {
    show(context(), "Create a PIN", handler);
  }

  @Override
  public void getCurrentPin(final PinDialogHandler handler) {
    show(context(), "Enter your PIN", handler);
  }

  @Override
  public void pinTooShort(final int minimumLength) {
    Toast.makeText(context(), "The PIN needs at least " + minimumLength + " digits", Toast.LENGTH_LONG).show();
  }

  @Override
  public void pinNotNumeric() {
    Toast.makeText(context(), "The PIN may hold digits only", Toast.LENGTH_LONG).show();
  }

  private static Context context() {
    return MirovelClient.getInstance().getContext();
  }

  static void show(final Context context, final String title, final PinDialogHandler handler) {
    final EditText pinField = new EditText(context);
    // Numeric keyboard with password masking, so digits stay hidden as they are typed.
    pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    new AlertDialog.Builder(context)
        .setTitle(title)
        .setView(pinField)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Copies the text into a char array sized to its length instead of a String; an empty
            // field yields an empty array, which still goes to pinEntered.
            final char[] pin = new char[pinField.length()];
            pinField.getText().getChars(0, pin.length, pin, 0);
            handler.pinEntered(pin);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            handler.pinCanceled();
          }
        })
        .show();
  }
}
