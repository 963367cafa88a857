package com.mirovel.mobile.sdk.android.library.model;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the flow's tasks on the main thread, where its dialogs are shown, and holds the shortest PIN
 * the flow accepts.
 */
public final class TaskRunner {

  private static final int MINIMUM_PIN_LENGTH = 4;

  private final Handler handler = new Handler(Looper.getMainLooper());

  public int getMinimumPinLength() {
    return MINIMUM_PIN_LENGTH;
  }

  public void run(final Runnable task) {
    handler.post(task);
  }
}
