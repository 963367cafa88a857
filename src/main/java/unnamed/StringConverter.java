/*
 * Retrofit converter that turns a response body into one String and a String into a request body.
 * fromBody starts from a decoded default charset, overrides it with any charset in the body's MIME
 * type, and reads every line through fromStream, closing the reader afterwards. toBody accepts
 * only String, encodes it with the default charset and wraps the bytes in StringTypedOutput, whose
 * MIME type is a decoded prefix followed by that charset name. Each class decodes its strings with
 * its own unscramble helper and ENCODED table.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Converter that reads response bodies as plain strings and writes strings as request bodies.
 */
public final class StringConverter implements Converter {

    private static final byte[] ENCODED = {3, 110, -14, 113, -2, 6, -8, -54, 70, -13, 12, -14, 18, -16, 20, -4, 4, 0, -13, -24, 12, 45, 7, -8, -7, -67, 79, 2, 6, -83, 69, 2, -1, 13, -10, 2, -68, 84, 2, -1, -8, 6, -6, 21, 2, 11, -82, 68, 13, 0, 9, -16, 14, 3, -14, 14, -81, 69, 12, -9, 15, -82, 79, 2, 6, -83, 76, 4, 2, 9, -86, 73, 8, 9, -86, 85, -4, -78, 73, -6, 14, -9, 9, -6, -68, 68, 10, -10, 19, 1, -82, 80, -8, -69, 85, 6, -8, -10, -42, -25};
    private static int ENCODED_KEY = 94;

    public StringConverter() {
    }

    public final Object fromBody(TypedInput body, Type type) throws ConversionException {
        // MimeUtil.parseCharset returns this default unchanged when the MIME type names no
        // charset.
        String charset = unscramble(53, (byte) (ENCODED_KEY >>> 2), ENCODED[10]).intern();
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }

        InputStreamReader isr = null;

        String result = null;

        try {
            // An unknown charset name makes this constructor throw UnsupportedEncodingException,
            // an IOException, which is wrapped as ConversionException.
            isr = new InputStreamReader(body.in(), charset);
            result = fromStream(isr);
        } catch (IOException e) {
            throw new ConversionException(e);
        } finally {
            // isr is null if body.in() or the constructor threw, so there is nothing to close; a
            // failing close is dropped so it cannot replace the result or the first error.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ignored) {
                    ;
                }
            }

        }

        return result;
    }

    public final TypedOutput toBody(Object object) {
        if (object instanceof String) {
            try {
                // The same decoded charset name both encodes the bytes and goes into the MIME
                // type, so the declared charset matches the encoding.
                return new StringTypedOutput(((String)object).getBytes(unscramble(53, (byte) (ENCODED_KEY >>> 2), ENCODED[10]).intern()), unscramble(53, (byte) (ENCODED_KEY >>> 2), ENCODED[10]).intern());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(unscramble(35, 41, (byte) -ENCODED[13]).intern(), e);
            }
        } else {
            // Non-String input is rejected with its runtime class in the message; a null object
            // instead gets a NullPointerException from getClass.
            throw new IllegalArgumentException(unscramble(ENCODED[17], (byte) -ENCODED[19], (byte) 38).intern() + object.getClass());
        }
    }

    /**
     * Reads in the reader's charset and appends the separator from a system property
     * after every line, the last one included: "a\r\nb" becomes "a" + sep + "b" + sep. An empty
     * stream gives an empty string, and the stream is left open.
     */
    public static String fromStream(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty(unscramble((byte) (ENCODED[21] - 1), ENCODED[17], ENCODED[32]).intern());

        String line;
        while((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }

        return out.toString();
    }

    // Decodes an obfuscated string constant from ENCODED
    private static String unscramble(int p1, int p2, byte p3) {
        // Writes 58 - p1 bytes; the first is 108 - p2, and each later one adds ENCODED[b] minus
        // one, with b starting at p3 + 5.
        byte[] sc = new byte[-p1 + 58];
        int p = 0;
        int b = p3 + 4;
        int a = -p2 + 108;
        while (true) {
            sc[p++] = (byte) a;
            if (p == sc.length) {
                return new String(sc, 0);
            }
            b++;
            a = a + ENCODED[b] - 1;
        }
    }

    /**
     * Request body over a fixed byte array; length and writeTo both use that array, so the
     * reported length matches what is written.
     */
    static final class StringTypedOutput implements TypedOutput {

        private static final byte[] ENCODED = {87, -60, -59, -71, 13, -2, -6, -5, -8, -4, 17, -13, 4, -3, -65, 57, 7, -6, -3, -53, -29, 65, 3, -9, 15, -1, -16, 13, -57};
        private static int ENCODED_KEY = 67;
        private final byte[] stringBytes;
        private final String mimeType;

        StringTypedOutput(byte[] bytes, String mtype) {
            this.stringBytes = bytes;
            StringBuilder builder = new StringBuilder();
            byte c = (byte) (ENCODED[25] + 1);
            byte b = c;
            // The charset name passed in by toBody is appended to a decoded prefix to form the
            // MIME type.
            this.mimeType = builder.append(unscramble(c, b, b).intern()).append(mtype).toString();
        }

        public final String fileName() {
            return null;
        }

        public final String mimeType() {
            return mimeType;
        }

        public final long length() {
            return (long) stringBytes.length;
        }

        public final void writeTo(OutputStream out) throws IOException {
            out.write(stringBytes);
        }

        // Decodes an obfuscated string constant from ENCODED
        private static String unscramble(short p1, byte p2, short p3) {
            // Writes 26 - 2 * p2 bytes; the first is 3 * p1 + 97, and each later one adds
            // ENCODED[b] plus two, with b starting at 4 * p3 + 4.
            byte[] sc = new byte[-2 * p2 + 26];
            int p = 0;
            int b = 4 * p3 + 4;
            int a = 3 * p1 + 97;
            while (true) {
                sc[p++] = (byte) a;
                if (p == sc.length) {
                    return new String(sc, 0);
                }
                a = a + ENCODED[b] + 2;
                b++;
            }
        }
    }
}
