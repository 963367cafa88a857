/*
 * Holds the four handshake status codes, 1 to 4, that HandshakeResult subclasses carry;
 * HandshakeFailure uses the last three. Class loading also runs decode four times over the byte
 * table, interning each string and keeping none.
 */
package unnamed;

public final class HandshakeStatus {

  private static final byte[] data = new byte[]{10, -5, 72, -85, -2, 18, 0, -2, -14, 0, 5, -8, -3, -9, 3, 13, 14, -14, 0, 10, -6, 1, -17, 22, 5, -27, 28, -12, 1, 8, -6, 3, 6, -17, 14, -14, 0, 10, -6, 1, -17, 22, 5, -27, 22, -5, -8, 21, -11, 3, 5};

  public static final int SUCCESS;
  public static final int CONFLICT;
  public static final int GONE;
  public static final int FAILURE;

  static {
    SUCCESS = 0x01;
    CONFLICT = 0x02;
    GONE = 0x03;
    FAILURE = 0x04;
    // the decoded table entries are interned but not kept
    decode((byte) -data[21], data[21], (byte) -data[27]).intern();
    decode((byte) -data[48], data[21], data[6]).intern();
    decode((byte) (data[26] + 1), data[21], data[21]).intern();
    decode(data[10], data[6], (byte) -data[27]).intern();
  }

  /**
   * Spells 19 - lengthBase characters: the first is charBase * 13 + 70, and each next one
   * subtracts the following table byte, starting at data[indexBase + 5]; the hibyte-0 String
   * constructor maps each byte to a char from 0 to 255.
   */
  private static String decode(byte indexBase, int charBase, byte lengthBase) {
    int index = indexBase;
    int value = charBase * 13;
    int last = 19 - lengthBase;
    byte[] array = new byte[last];
    int pos = 0;
    value += 70;
    index += 4;
    for (last--; ; ) {
      array[pos] = (byte) value;
      index++;
      if (pos++ == last) {
        break;
      }

      value -= data[index];
    }

    return new String(array, 0);
  }
}
