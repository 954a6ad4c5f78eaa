/*
 * Rebuilds Firebase from the cached push config at process start.
 */
package it.mivafen.mobile;

import android.app.Application;

public class OrganizerApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    NativePush.initializeCached(this);
  }
}
