package com.mirovel.mobile.sdk.android.library.model;

import unnamed.u2cc;

/**
 * The payload-encryption session: the key an SRP handshake agreed on, and the registered client's
 * credentials the handshake is made with. Until a handshake completes, and after a reset, a
 * handshake is needed.
 */
public final class PayloadEncryptionSession {

  private final ClientRegistrar registrar;
  private u2cc keys;

  PayloadEncryptionSession(final ClientRegistrar registrar) {
    this.registrar = registrar;
  }

  public synchronized boolean ˋ() {
    return keys == null;
  }

  public synchronized void ˎ() {
    keys = null;
  }

  public synchronized void ˊ(final u2cc keys) {
    this.keys = keys;
  }

  public synchronized String ˊ() {
    return keys.ˎ();
  }

  public synchronized String ᐝ() {
    return keys.ᐝ();
  }

  public String ˏ() {
    return registrar.getRegisteredClient().getIdentifier();
  }

  public String ʻ() {
    return registrar.getRegisteredClient().getSecret();
  }
}
