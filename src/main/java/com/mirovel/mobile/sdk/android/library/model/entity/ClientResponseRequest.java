package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * The answer to an OCRA challenge, sent with the device's name and id to register the client.
 */
public final class ClientResponseRequest {

    private final String identifier;
    private final String response;
    private final String deviceName;
    private final String deviceId;

    public ClientResponseRequest(final String identifier, final String response, final String deviceName,
                                 final String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getResponse() {
        return response;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
