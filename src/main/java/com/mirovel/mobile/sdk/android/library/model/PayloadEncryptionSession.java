package com.mirovel.mobile.sdk.android.library.model;

import unnamed.SrpHandshakeClient;

/**
 * The payload-encryption session: the key an SRP handshake agreed on, and the registered client's
 * credentials the handshake is made with. Until a handshake completes, and after a reset, a
 * handshake is needed.
 */
public final class PayloadEncryptionSession {

  private final ClientRegistrar registrar;
  private SrpHandshakeClient keys;

  PayloadEncryptionSession(final ClientRegistrar registrar) {
    this.registrar = registrar;
  }

  public synchronized boolean isHandshakeNeeded() {
    return keys == null;
  }

  public synchronized void reset() {
    keys = null;
  }

  public synchronized void setKeys(final SrpHandshakeClient keys) {
    this.keys = keys;
  }

  public synchronized String getSessionKey() {
    return keys.getSessionKey();
  }

  public synchronized String getSalt() {
    return keys.getSalt();
  }

  public String getClientId() {
    return registrar.getRegisteredClient().getIdentifier();
  }

  public String getClientSecret() {
    return registrar.getRegisteredClient().getSecret();
  }
}
