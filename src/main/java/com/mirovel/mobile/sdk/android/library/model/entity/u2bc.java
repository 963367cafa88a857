package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A push authentication transaction as the server sends it, decrypted: its id, the text shown to
 * the user, the token the answer carries back and the way it is to be answered.
 */
public final class u2bc {

    private String id;
    private String message;
    private String token;
    private Options options;

    public String ˊ() {
        return id;
    }

    public String ˋ() {
        return message;
    }

    public String ˎ() {
        return token;
    }

    public Options ˏ() {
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

        public int ˋ() {
            return maxAttempts;
        }

        public String ˎ() {
            return action;
        }

        public boolean ˏ() {
            return pinRequired;
        }
    }
}
