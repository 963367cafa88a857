package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {

  private static final String TAG = CryptoUtils.class.getName();

  private static final byte[] data = {8, 96, -64, 61, 1, -12, -23, 13, -14, -9, -5, -18, 7, 5, 3, -12, 0, 20, -1, -7, 13, 7, -36, 20, 17, 2, -9, 7, -5, 14, 6, 16, 6, 16, -34, 22, 1, 3, -18, 33, 3, 3, -13, 5, 2, 7, 7, -5, 19, 20, 2, -81, 82, -6, 12, -15, 20, -12, -67, 85, 4, -3, 2, -2, -1, -2, 1, -66, 69, 0, 15, 2, 3, 7, -82, 68, 5, -67, 71, 10, 5, 6, 7, -86, -16, 13, 10};
  private static int seed = 104;

  // register the bundled security provider when it is not installed yet
  static {
    if (Security.getProvider(decode(data[4], (byte) (data[4] | 0x22), 76)) == null) {
      Security.addProvider(new BouncyCastleProvider());
    }
  }

  /**
   * Hexadecimal encoding of a buffer.
   *
   * @param buffer buffer
   * @return Hex encoded String representation of a buffer.
   */
  public static String toHex(byte[] buffer) {
    final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    char[] chars = new char[buffer.length << 1];
    for (int i = 0; i < buffer.length; i++) {
      int b = buffer[i] & 0xFF;
      chars[i << 1] = HEX_CHARS[b >>> 4];
      chars[(i << 1) + 1] = HEX_CHARS[b & 0xF];
    }

    return new String(chars);
  }

  /**
   * Hexadecimal decoding of a string.
   *
   * @param input Hex encoded string
   * @return decoded buffer
   */
  public static byte[] fromHex(String input) {
    byte[] bytes = new byte[input.length() / 2];
    for (int i = 0; i < input.length(); i += 2) {
      bytes[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
    }
    return bytes;
  }

  /**
   * Encrypt an input.
   *
   * @param secretKey hex encoded secret key.
   * @param input     the input buffer to encrypt.
   * @return the encrypted buffer.
   * @throws GeneralSecurityException throws an exception if there was a problem encrypting.
   */
  public static byte[] encrypt(String secretKey, byte[] input) throws GeneralSecurityException {
    try {
      SecretKeySpec skeySpec = getKeySpec(secretKey);
      Cipher cipher = getCipher();
      IvParameterSpec ivSpec = new IvParameterSpec(randomBytes(cipher.getBlockSize())); // initialization vector, new for each input
      Object randomSource;
      try {
        randomSource = ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca").invoke(null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      SecureRandom random;
      try {
        random = (SecureRandom) ReflectionHelper.loadClass("\u02c8").getMethod("\u02cb").invoke(randomSource);
      } catch (Throwable e) {
        throw e.getCause();
      }
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec, random);
      // the output carries its initialization vector in front of the cipher text
      byte[] encrypted = cipher.doFinal(input);
      byte[] output = Arrays.copyOf(ivSpec.getIV(), ivSpec.getIV().length + encrypted.length);
      System.arraycopy(encrypted, 0, output, ivSpec.getIV().length, encrypted.length);
      return output;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Decrypt an input.
   *
   * @param secretKey hex encoded secret key.
   * @param input     the input buffer to decrypt.
   * @return the decrypted buffer.
   * @throws GeneralSecurityException throws an exception if there was a problem decrypting.
   */
  public static byte[] decrypt(String secretKey, byte[] input) throws GeneralSecurityException {
    try {
      SecretKeySpec skeySpec = getKeySpec(secretKey);
      Cipher cipher = getCipher();
      IvParameterSpec ivSpec = new IvParameterSpec(input, 0, cipher.getBlockSize()); // initialization vector, in front of the cipher text
      Object randomSource;
      try {
        randomSource = ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca").invoke(null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      SecureRandom random;
      try {
        random = (SecureRandom) ReflectionHelper.loadClass("\u02c8").getMethod("\u02cb").invoke(randomSource);
      } catch (Throwable e) {
        throw e.getCause();
      }
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec, random);
      return cipher.doFinal(input, cipher.getBlockSize(), input.length - cipher.getBlockSize());
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Get the key specs for the input.
   *
   * @param password the hex encoded key.
   * @return the key specs
   */
  private static SecretKeySpec getKeySpec(String password) {
    if (password == null || password.isEmpty()) throw new IllegalArgumentException(decode((byte) -data[22], (byte) (-data[22] - 4), (byte) -data[22]));
    return new SecretKeySpec(fromHex(password), decode(data[25], data[24], (byte)54));
  }

  /**
   * Gets the cipher instance.
   *
   * @return the cipher instance.
   * @throws GeneralSecurityException throws an exception if we have problems
   */
  private static Cipher getCipher() throws GeneralSecurityException {
    return Cipher.getInstance(decode(data[31], data[24], (byte)(seed >>> 1)), decode(data[4], (byte) (data[4] | 0x22), 76));
  }

  /**
   * Generate a hex encoded hash from a stream of data.
   *
   * @param is the input stream of data.
   * @return hash for the input, or null when it could not be computed.
   */
  public static String hash(InputStream is) {
    try {
      MessageDigest digest = MessageDigest.getInstance(decode(data[30], 35, 75));
      byte[] buffer = new byte[1024];
      int bytesRead;
      while ((bytesRead = is.read(buffer)) != -1) digest.update(buffer, 0, bytesRead);
      return toHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, e.getMessage());
      return null;
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
      return null;
    }
  }

  /**
   * Generate a hex encoded hash from a byte array.
   *
   * @param input the byte array
   * @return hash for the input.
   */
  public static String hash(byte[] input) {
    return hashToHex(input, decode(data[30], 35, 75));
  }

  /**
   * Generate a hash for the input using the given hashing algorithm.
   *
   * @param input          the input data for which to generate the hash
   * @param hashingMethod  the name of the hashing algorithm.
   *
   * @return hex string representation of the hash for the input, the empty string when the algorithm is not available.
   */
  private static String hashToHex(byte[] input, String hashingMethod) {
    try {
      MessageDigest digest = MessageDigest.getInstance(hashingMethod);

      digest.update(input);

      byte[] hash = digest.digest();

      StringBuilder msgDigest = new StringBuilder();

      for (byte aHash : hash) {
        StringBuilder hexStringBuilder;
        String element = Integer.toHexString(0xFF & aHash);
        for (hexStringBuilder = new StringBuilder(); element.length() < 2; element = hexStringBuilder.append(decode(data[16], data[16], (byte) (data[16] | 0x36))).append(element).toString()) {
          hexStringBuilder = new StringBuilder();
        }

        msgDigest.append(element);
      }

      // clear the digest bytes
      Arrays.fill(hash, (byte) 0);
      return msgDigest.toString();
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, e.getMessage());
      return "";
    }
  }

  /**
   * Derives a key from the password and a nonce kept in the shared preferences.
   */
  public static String deriveKey(char[] password, Context context) {
    try {
      String nonce;
      SharedPreferences settings = PreferencesFactory.open(context, decode(data[70], (byte) -data[58], data[68]));
      if ((nonce = settings.getString(decode(data[14], (byte) -data[58], data[16]), null)) == null) {
        Object randomSource;
        try {
          randomSource = ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca").invoke(null);
        } catch (Throwable e) {
          throw e.getCause();
        }
        byte[] nonceBytes;
        try {
          nonceBytes = (byte[]) ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca", Integer.TYPE).invoke(randomSource, new Object[]{ 20 });
        } catch (Throwable e) {
          throw e.getCause();
        }
        nonce = new String(Base64.encode(nonceBytes, Base64.NO_WRAP), Charset.forName(decode(data[60], (byte) (data[60] | 0x21), 80)));
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(decode(data[14], (byte) -data[58], data[16]), nonce);
        editor.commit();
        Arrays.fill(nonceBytes, (byte) 0);
      }

      char[] nonceChars = nonce.toCharArray();

      byte[] input = new byte[password.length + nonceChars.length];

      for (int i = 0; i < password.length; i++) {
        input[i] = (byte) password[i];
      }

      for (int i = 0; i < nonceChars.length; i++) {
        input[password.length + i] = (byte) nonceChars[i];
      }

      String derivedPassword = hash(input);
      Arrays.fill(input, (byte) 0);
      return derivedPassword;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static void clear(byte[] data) {
    Arrays.fill(data, (byte) 0);
  }

  public static void clear(char[] data) {
    Arrays.fill(data, '\u0000');
  }

  public static byte[] randomBytes(int length) {
    try {
      Object randomSource;
      try {
        randomSource = ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca").invoke(null);
      } catch (Throwable e) {
        throw e.getCause();
      }
      try {
        return (byte[]) ReflectionHelper.loadClass("\u02c8").getMethod("\u02ca", Integer.TYPE).invoke(randomSource, length);
      } catch (Throwable e) {
        throw e.getCause();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static String decode(byte lengthBase, int charBase, int indexBase) {
    int last = lengthBase;
    int index = 83 - indexBase;
    int value = charBase + 48;
    byte[] arr_b = new byte[last + 1];
    int pos = 0;
    while (true) {
      index++;
      arr_b[pos] = (byte) value;
      if (pos == last) {
        break;
      }

      pos++;
      value = value + data[index] - 2;
    }

    return new String(arr_b, 0).intern();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
