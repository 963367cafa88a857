/*
 * Wraps AuthClient so that a handshake ending in CONFLICT or GONE is tried once more, and turns
 * any final non-success into an IOException with a decoded message.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.broadcastreceiver.PayloadEncryptionSessionCleaner;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

import java.io.IOException;

public final class ConfigInterceptor {
    private final AuthClient client;
    private static final byte[] ENCODED = {24, -30, -65, 46, -23, 15, 1, -8, 9, 71, -82, 7, 81, -78, 13, -11, 14, -7, -1, 7, 79, -63, 67, -70, 9, -11, 12, -13, 13, 9, -8, 8};

    public ConfigInterceptor(MirovelClientConfigModel configModel) {
        client = new AuthClient(configModel);
    }

    /**
     * Calls client.execute at most twice, and the second time only when the first result is
     * HandshakeStatus.CONFLICT or HandshakeStatus.GONE. Result HandshakeStatus.SUCCESS calls
     * PayloadEncryptionSessionCleaner.schedule() and returns; anything else ends in IOException.
     */
    public final void intercept(Interceptor.Chain chain) throws IOException {
        // attempt is true only on the first pass, which bounds the loop at two calls to execute.
        boolean attempt = true;
        do {
            int result = client.execute(chain);
            if (HandshakeStatus.SUCCESS == result) {
                PayloadEncryptionSessionCleaner.schedule();
                return;
            }

            // Statuses other than CONFLICT and GONE, and any status on the second pass, leave the
            // loop at once.
            if((HandshakeStatus.CONFLICT != result && HandshakeStatus.GONE != result) || attempt == false) break;
            attempt = false;
        }
        while(true);
        byte param = (byte) (ENCODED[6] - 1);
        throw new IOException(unscramble(param, param, param).intern());
    }

    // Decodes an obfuscated string constant from ENCODED
    private static String unscramble(byte keyByte, short ka, int kb) {
        // Output length is 29 - 3 * keyByte; the first byte is 85 + 2 * ka, and each later one
        // subtracts ENCODED[b] and adds two, with b starting at 4 - 2 * kb.
        byte[] sc = new byte[-3 * keyByte + 29];
        int p = -1;
        int b = 3 + -2 * kb;
        int a = 85 + 2 * ka;
        while (true) {
            p++;
            b++;
            sc[p] = (byte) a;
            if (p == sc.length - 1) {
                return new String(sc, 0);
            }
            a = a - ENCODED[b] + 2;
        }
    }
}
