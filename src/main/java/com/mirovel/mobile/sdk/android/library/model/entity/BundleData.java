/*
 * Parses a JSON string stored in an Android Bundle under a decoded key and reads two string fields
 * from it by decoded names. Only the first field is exposed, through getFirst.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class BundleData {

  private String first;
  private String second;

  /**
   * On a JSONException the stack trace is printed and any field not yet assigned stays null, so
   * getFirst can return null.
   */
  public BundleData(final Bundle bundle) {
    try {
      final JSONObject jdata =
          new JSONObject(bundle.getString(decodeString((byte) (ENCODED[31] - 1), (byte) (ENCODED[31] - 1), (byte) (ENCODED[31] - 1)).intern()));
      // first is assigned before second is read, so a missing second key leaves first set.
      first = jdata.getString(decodeString((byte) (ENCODED[10] + 1), ENCODED[31], ENCODED[13]).intern());
      second = jdata.getString(decodeString(ENCODED[13], ENCODED[31], (byte) -ENCODED[4]).intern());
    } catch (final JSONException e) {
      e.printStackTrace();
    }
  }

  public String getFirst() {
    return first;
  }

  private final static byte[] ENCODED = {0x66, 0x53, (byte) 0x98, (byte) 0xAA, (byte) 0xF5, 0x2, (byte) 0xFB, 0x10, (byte) 0xF8, (byte) 0xFB, 0x9, 0x9, (byte) 0xEC, 0x3, 0x12, (byte) 0xF4, (byte) 0xFC, 0x13, (byte) 0xFF, (byte) 0xF0, 0xC, (byte) 0xFB, 0x2, 0x10, (byte) 0xF7, 0x6, 0x9, 0x9, (byte) 0xF3, 0x9, (byte) 0xF3, 0x1, 0x13, (byte) 0xFB, 0x3, };

  // Decodes a string from ENCODED: each next char is the previous one minus the table entry plus one.
  private static String decodeString(final short lengthBase, final short valueBase, final short offsetBase) {
    // The length is lengthBase plus 7 (for example, 3 gives 10 bytes), the first value is
    // valueBase times 12 plus 99, and reading starts at table index 2 times offsetBase plus 4.
    final int length = lengthBase + 7;
    int offset = 2 * offsetBase + 4;
    int value = valueBase * 12 + 99;
    final byte[] bytes = new byte[length];
    int i = 0;
    while (true) {
      bytes[i++] = (byte) value;
      if (i == length) {
        // This String constructor turns each byte into a char in the range 0 to 255, with a zero
        // high byte.
        return new String(bytes, 0);
      }
      value = value - ENCODED[offset] + 1;
      offset++;
    }
  }
}
