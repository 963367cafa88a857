/*
 * A mutable bag of settings with one getter and one setter per field and no checks, so unset
 * strings stay null and unset numbers and flags stay 0 and false. ServiceLocator.init hands this
 * same instance to the validator, token manager, registrar, flow controller, enrollment manager
 * and authentication request handler. GeneralResourceHelperAbstract reads it through the client
 * when it builds its RestAdapter.
 */
package com.mirovel.mobile.sdk.android.library.model;

/**
 * Settings an app hands to MirovelClient.setupInstance: the server, the app's identity, the
 * certificate pinning keystore (a raw resource and its hash) and the client's behaviour.
 */
public class MirovelClientConfigModel {

    private String baseUrl;
    private String resourceBaseUrl;
    private String appIdentifier;
    private String appPlatform;
    private String appVersion;
    private String appScheme;
    private String deviceName;
    /**
     * An int resource id for the keystore rather than its contents; it is 0 if never set.
     */
    private int certificatePinningKeyStore;
    private String keyStoreHash;
    private int httpClientTimeout;
    /**
     * 0 unless set; this model enforces no lower bound or relation to other fields.
     */
    private int maxPinFailures;
    /**
     * Read through shouldGetIdToken rather than a get- or is- prefixed getter; false unless the
     * app sets it.
     */
    private boolean getIdToken;
    /**
     * Read through shouldStoreCookies; false unless the app sets it.
     */
    private boolean storeCookies;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getResourceBaseUrl() {
        return resourceBaseUrl;
    }

    public void setResourceBaseUrl(final String resourceBaseUrl) {
        this.resourceBaseUrl = resourceBaseUrl;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(final String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getAppPlatform() {
        return appPlatform;
    }

    public void setAppPlatform(final String appPlatform) {
        this.appPlatform = appPlatform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppScheme() {
        return appScheme;
    }

    public void setAppScheme(final String appScheme) {
        this.appScheme = appScheme;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public int getCertificatePinningKeyStore() {
        return certificatePinningKeyStore;
    }

    public void setCertificatePinningKeyStore(final int certificatePinningKeyStore) {
        this.certificatePinningKeyStore = certificatePinningKeyStore;
    }

    public String getKeyStoreHash() {
        return keyStoreHash;
    }

    public void setKeyStoreHash(final String keyStoreHash) {
        this.keyStoreHash = keyStoreHash;
    }

    public int getHttpClientTimeout() {
        return httpClientTimeout;
    }

    public void setHttpClientTimeout(final int httpClientTimeout) {
        this.httpClientTimeout = httpClientTimeout;
    }

    public int getMaxPinFailures() {
        return maxPinFailures;
    }

    public void setMaxPinFailures(final int maxPinFailures) {
        this.maxPinFailures = maxPinFailures;
    }

    public boolean shouldGetIdToken() {
        return getIdToken;
    }

    public void setGetIdToken(final boolean getIdToken) {
        this.getIdToken = getIdToken;
    }

    public boolean shouldStoreCookies() {
        return storeCookies;
    }

    public void setStoreCookies(final boolean storeCookies) {
        this.storeCookies = storeCookies;
    }
}
