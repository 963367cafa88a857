package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A push authentication transaction as the server sends it, decrypted: its id, the text shown to
 * the user, the token the answer carries back and the way it is to be answered.
 */
public final class AuthenticationRequest {

    private String id;
    private String message;
    private String token;
    private Options options;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * How a transaction is answered: the action shown, whether a PIN is asked and how many PIN
     * answers are allowed.
     */
    public static final class Options {

        private String action;
        @SerializedName("pin_required")
        private boolean pinRequired;
        @SerializedName("max_attempts")
        private int maxAttempts;

        public int getMaxAttempts() {
            return maxAttempts;
        }

        public String getAction() {
            return action;
        }

        public boolean isPinRequired() {
            return pinRequired;
        }
    }
}
