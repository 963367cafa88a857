/*
 * Keeps one boolean per installation in a ClientStorage, opened under a file name that decode
 * rebuilds. isFlagSet reads the value under a decoded key. markFlagIfAbsent writes true only when
 * that read is false. The class offers no way to clear the flag.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import android.content.Context;

import unnamed.ClientStorage;

public final class InstallationFlagStore {

  private static final byte[] ENCODED_STRINGS = {121, -77, 21, -110, 1, 9, -2, -2, -5, 5, 25, -17, -24, 13, -3, 14, -3,
      31, -41, 11, -15, -7, 9, -4, 11, -6, 1, 41, -41, 13, -1, -10, 7, 1, 1, 9, -2, -2, -5, 5, 25, -17, -24, 13, -3,
      14, -3, 31, -41, 11, -15, -7, 9, -4, 11, -6, 1};

  private final ClientStorage preferences;

  public InstallationFlagStore(final Context context) {
    final byte filenameSeed = (byte) (ENCODED_STRINGS[4] - 1);
    // With ENCODED_STRINGS[4] at 1, filenameSeed is 0, so all three decode arguments are 0 for the
    // file name.
    preferences = new ClientStorage(context, decode(filenameSeed, filenameSeed, filenameSeed).intern());
  }

  /**
   * Checks if the installation flag is already set.
   *
   * @return true if the flag is set, false otherwise
   */
  public final boolean isFlagSet() {
    return preferences.getBoolean(decode(ENCODED_STRINGS[4], ENCODED_STRINGS[4], (byte) (ENCODED_STRINGS[4] - 1)).intern());
  }

  /**
   * Sets the installation flag in case if it was not set yet.
   */
  public final void markFlagIfAbsent() {
    if (!isFlagSet()) {
      // The key is rebuilt with the same arguments as in isFlagSet, so both methods read and write
      // the same entry.
      preferences.put(decode(ENCODED_STRINGS[4], ENCODED_STRINGS[4], (byte) (ENCODED_STRINGS[4] - 1)).intern(), true);
    }
  }

  /**
   * Produces lengthFactor * 7 + 24 bytes. It starts at 111 - 4 * valueFactor and subtracts table
   * entries from index 34 - 30 * seed onward. For example, seed 0 and lengthFactor 0 give 24 bytes
   * read from index 34 on.
   */
  private static String decode(final byte seed, final byte lengthFactor, final int valueFactor) {
    int value = 111 - 4 * valueFactor;
    final int length = lengthFactor * 7 + 24;
    final int lastIndex = length - 1;
    int index = 33 - seed * 30;
    final byte[] chars = new byte[length];
    int position = -1;
    while (true) {
      chars[++position] = (byte) value;
      if (position == lastIndex) {
        return new String(chars, 0);
      }
      value -= ENCODED_STRINGS[++index];
    }
  }

}
