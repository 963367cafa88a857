package unnamed;

import android.support.annotation.NonNull;
import android.util.Base64;

/**
 * Builds a header value from the configured parts: {@link #encode()} joins the first and second
 * parts and puts them Base64 encoded behind a prefix, {@link #label()} appends the third part
 * to a fixed label.
 */
public final class HeaderBuilder {

    private static final byte[] data = new byte[]{37, -27, 87, -51, 58, 19, 40, 10, 36, -59, 54, 41, 13, 17, -44};
    /**
     * Parts never set are concatenated as "null".
     */
    private String first;
    private String second;
    private String third;

    public HeaderBuilder withFirst(final String first) {
        this.first = first;
        return this;
    }

    public HeaderBuilder withSecond(final String second) {
        this.second = second;
        return this;
    }

    public HeaderBuilder withThird(final String third) {
        this.third = third;
        return this;
    }

    @NonNull
    public String encode() {
        final String fullHeader = first + decode((byte) 0, (byte) 0, (byte) 1).intern() + second;
        // NO_WRAP | URL_SAFE: no line breaks, and '-' and '_' replace '+' and '/'. Padding is
        // kept. getBytes uses the platform default charset.
        return decode((byte) 5, (byte) 5, (byte) 0).intern() + Base64.encodeToString(fullHeader.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    @NonNull
    public String label() {
        return new StringBuilder().append(decode((byte) (data[7] + 1), (byte) (data[7] - 4), (byte) 0).intern())
                .append(third)
                .toString();
    }

    private static String decode(final int start, final int size, final int shift) {
        // The result has size + 1 chars and starts at 66 - shift * 8. Each following char adds the
        // next table entry minus 23, with reading starting at index 15 - start.
        final byte[] value = new byte[size + 1];
        int i = 0;
        int currentOrdinal = 66 - (shift << 3);
        int dataOffset = 14 - start;
        while (true) {
            value[i++] = (byte) currentOrdinal;
            if (i == value.length) {
                return new String(value, 0);
            }
            dataOffset++;
            currentOrdinal = (currentOrdinal + data[dataOffset]) - 23;
        }
    }
}
