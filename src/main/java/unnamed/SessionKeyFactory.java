package unnamed;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class SessionKeyFactory {

  private static final byte[] table = {18, -120, -1, 64, 5, -5};

  public static SecretKeySpec createKey(BigInteger secret, String salt) throws GeneralSecurityException {
    try {
      char[] secretChars = secret.toString().toCharArray();
      byte[] saltBytes = salt.getBytes();
      byte seed = (byte) (table[2] + 1);
      byte base = seed;
      byte indexSeed = base;
      byte charSeed = base;
      byte lengthSeed = seed;
      byte[] source = table;
      int pos = 0;
      int value = 3 * charSeed;
      value += 65;
      int length = 4 * lengthSeed;
      length += 3;
      int index = 4 * indexSeed;
      index += 4;
      byte[] buffer = new byte[length];
      byte[] output = buffer;

      length--;
      while (true) {
        output[pos] = (byte) value;
        if (pos == length) {
          String decoded = new String(output, 0).intern();

          try {
            Object[] arguments = new Object[5];
            arguments[0] = secretChars;
            arguments[1] = saltBytes;
            arguments[2] = Integer.valueOf(100);
            arguments[3] = decoded;
            arguments[4] = Integer.valueOf(128);

            SecretKeySpec secretKey = (SecretKeySpec) ReflectionHelper.loadClass("\u02bf").getMethod("\u02ca", char[].class, byte[].class, Integer.TYPE, String.class, Integer.TYPE).invoke(null, arguments);
            return secretKey;
          } catch (Throwable t) {
            throw t.getCause();
          }
        } else {
          byte step = source[index++];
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
