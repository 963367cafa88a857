package unnamed;

import java.io.File;

/**
 * The device integrity check: a device where an su binary can be found is rooted and refused.
 */
public final class u2be {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su", "/su/bin/su"};

    private u2be() {
    }

    public static void ˊ() {
        for (final String path : SU_PATHS) {
            if (new File(path).exists()) {
                throw new SecurityException(path);
            }
        }
    }
}
