/*
 * Stand-in for Firebase Cloud Messaging's client (see README). A token comes from Google's
 * servers, which cannot be reached here, so this one makes a random token locally: the same
 * token is returned until deleteToken, then a new one is made.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private String token;
  private boolean autoInit;

  private FirebaseMessaging() {}

  /** Fails like the real one while there is no default FirebaseApp. */
  public static FirebaseMessaging getInstance() {
    FirebaseApp.getInstance();
    return instance;
  }

  public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

  public synchronized Task<String> getToken() {
    if (token == null) token = "fcm-" + UUID.randomUUID();
    return Task.succeeded(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Task.succeeded(null);
  }
}
