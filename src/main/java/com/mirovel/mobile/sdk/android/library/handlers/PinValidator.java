package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelPinValidationDialog;

/**
 * Checks a PIN against the SDK's rules, at least the minimum length and digits only, and tells the
 * dialog which rule it breaks; also joins scopes into the space-separated form OAuth sends.
 */
public final class PinValidator {

    private final int minimumLength;

    public PinValidator(final int minimumLength) {
        this.minimumLength = minimumLength;
    }

    public boolean isValid(final char[] pin, final MirovelPinValidationDialog dialog) {
        if (pin == null || pin.length < minimumLength) {
            dialog.pinTooShort(minimumLength);
            return false;
        }
        for (final char c : pin) {
            if (c < '0' || c > '9') {
                dialog.pinNotNumeric();
                return false;
            }
        }
        return true;
    }

    public static String joinScopes(final String[] scopes) {
        final StringBuilder builder = new StringBuilder();
        for (final String scope : scopes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(scope);
        }
        return builder.toString();
    }
}
