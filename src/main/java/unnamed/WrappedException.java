package unnamed;

/**
 * Carries a checked failure of a crypto step out of a method that declares none.
 */
public final class WrappedException extends RuntimeException {

    public WrappedException(final String message) {
        super(message);
    }

    public WrappedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
