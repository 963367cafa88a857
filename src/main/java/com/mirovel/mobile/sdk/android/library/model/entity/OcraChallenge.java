package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * An OCRA challenge issued by the server, with the time step it was issued for (none means the
 * current one).
 */
public final class OcraChallenge {

    private String challenge;
    private Long timestamp;

    public String getChallenge() {
        return challenge;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
