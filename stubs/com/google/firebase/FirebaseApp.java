/*
 * Stand-in for the Firebase client's FirebaseApp, which cannot be had here (see README): the
 * process-wide default app, with only the members the app calls.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
  private static FirebaseApp defaultApp;
  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) { this.options = options; }

  /** Throws IllegalStateException while there is no default app. */
  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    return defaultApp;
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (defaultApp != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
    defaultApp = new FirebaseApp(options);
    return defaultApp;
  }

  public FirebaseOptions getOptions() { return options; }

  public void delete() {
    synchronized (FirebaseApp.class) {
      if (defaultApp == this) defaultApp = null;
    }
  }
}
