/*
 * Computes a response for an OcraChallenge by passing a decoded string, the hex-encoded secret,
 * the challenge text and a hex-encoded 8-byte timestamp to Ocra.generateOCRA. The timestamp is the
 * challenge's own when set, otherwise the current time counted in five-minute steps.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.model.entity.OcraChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class OcraGenerator {

    private static final byte[] data = new byte[]{49, 14, 78, -96, -11, -24, -35, 1, -22, 5, -27, -30, -6, -1, 4, -3, -5, -14, -45, 28, -21, -17, -25, -7, -9, -19, 1, -8, 13, -26, -21, -12, -17, 29, -41, 46};

    public static String generate(final String secret, final OcraChallenge OcraFlowData) {
        long timestamp;
        if (OcraFlowData.getTimestamp() == null) {
            // Milliseconds divided by 300000 count five-minute steps since the epoch; at 600000 ms
            // the step is 2, and every call within the same five minutes gets the same step.
            timestamp = System.currentTimeMillis() / (long) 300000;
        } else {
            timestamp = OcraFlowData.getTimestamp().longValue();
        }
        return generateOcra(secret, OcraFlowData.getChallenge(), timestamp);
    }

    private static String generateOcra(final String secret, final String challenge, final long timestamp) {
        // The secret's bytes in a decoded charset and the timestamp as 8 big-endian bytes both go
        // in as uppercase hex, so step 2 becomes 0000000000000002; the three other text arguments
        // are passed empty.
        return Ocra.generateOCRA(decode((byte) (data[7] - 1), data[7], data[7]).intern(), toHex(secret.getBytes(Charset.forName(decode(data[7], (byte) (data[7] - 1), (byte) (data[7] - 1)).intern()))), "", challenge, "", "", toHex(ByteBuffer.allocate(8)
            .putLong(timestamp)
            .array()));
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Masking with 255 makes the byte unsigned, and one-digit results get a leading zero,
            // so -1 becomes FF and 10 becomes 0A.
            final String hex = Integer.toHexString(b & 255);
            if (hex.length() < 2) {
                builder.append(0);
            }
            builder.append(hex.toUpperCase());
        }
        return builder.toString();
    }

    /**
     * Builds stringArgument * 24 + 5 characters: the first code is 85 - byteIncrement * 6 and each
     * next one the previous plus data[offset] plus 10, with offset starting at 8 -
     * ordinalIncrement * 4.
     */
    private static String decode(final int ordinalIncrement, final int stringArgument, final int byteIncrement) {
        int currentOrdinal = 85 - (byteIncrement * 6);
        int i = 0;
        int dataOffset = 7 - (ordinalIncrement * 4);
        final byte[] value = new byte[(stringArgument * 24) + 5];
        while (true) {
            value[i] = (byte) currentOrdinal;
            dataOffset++;
            i++;
            if (i == value.length) {
                return new String(value, 0);
            }
            currentOrdinal = currentOrdinal + data[dataOffset] + 10;
        }
    }
}
