package unnamed;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class SessionKeyFactory {

  private static final byte[] table = {18, -120, -1, 64, 5, -5};

  public static SecretKeySpec createKey(BigInteger secret, String salt) throws GeneralSecurityException {
    try {
      // The secret enters the derivation as its decimal digits, and the salt as bytes in the
      // platform's default charset.
      char[] secretChars = secret.toString().toCharArray();
      byte[] saltBytes = salt.getBytes();
      byte seed = (byte) (table[2] + 1);
      int pos = 0;
      int value = 3 * seed;
      value += 65;
      int length = 4 * seed;
      length += 3;
      int index = 4 * seed;
      index += 4;
      byte[] buffer = new byte[length];

      length--;
      while (true) {
        buffer[pos] = (byte) value;
        if (pos == length) {
          String decoded = new String(buffer, 0).intern();

          try {
            Object[] arguments = new Object[5];
            arguments[0] = secretChars;
            arguments[1] = saltBytes;
            arguments[2] = Integer.valueOf(100);
            arguments[3] = decoded;
            arguments[4] = Integer.valueOf(128);

            return (SecretKeySpec) ReflectionHelper.loadClass("\u02bf").getMethod("\u02ca", char[].class, byte[].class, Integer.TYPE, String.class, Integer.TYPE).invoke(null, arguments);
          } catch (Throwable t) {
            // invoke wraps the derivation's own failure in an InvocationTargetException, and
            // throwing its cause surfaces the original exception.
            throw t.getCause();
          }
        } else {
          byte step = table[index++];
          pos++;
          value = (value - step + 9);
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
