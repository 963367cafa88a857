package unnamed;

/**
 * Resolves a class name as the files write it to the class that stands under it here: a name
 * without a package lives in this package, and each character outside ASCII stands as u and its
 * hex code in the class name.
 */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    public static Class<?> loadClass(final String name) throws ClassNotFoundException {
        final StringBuilder className = new StringBuilder(name.indexOf('.') < 0 ? "unnamed." : "");
        for (final char c : name.toCharArray()) {
            if (c < 128) {
                className.append(c);
            } else {
                className.append('u').append(Integer.toHexString(c));
            }
        }
        return Class.forName(className.toString());
    }
}
