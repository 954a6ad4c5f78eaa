/*
 * Each test starts with a fresh local test server holding one user, the app's preferences pointed
 * at that server, notification and exact-alarm grants given, and the reminder bridge's static
 * instance cleared. The helpers drive the app the way a user does. signIn builds MainActivity,
 * logs in over HTTP and hands the cookie to the WebView's CookieManager. It then fires the app's
 * own onPageFinished, which records the session and broadcasts StationReminder, and waits until
 * the poll has stored the owner. Work that completes later is waited for with await, which idles
 * the main looper between short sleeps.
 */
package it.mivafen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import it.mivafen.stubs.AndroidKeyStoreProvider;
import it.mivafen.stubs.OrganizerServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** The app as its host runs it: the stand-in server, a signed-in page and the push dialog. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Started in startApp and stopped in stopServer, so no server state carries from one test to the
   * next.
   */
  OrganizerServer server;
  /**
   * Id the server gave the signed-in test user; tests compare owner ids against it.
   */
  long anna;
  Application app;

  @Before public void startApp() throws Exception {
    // Installed before anything can reach ApiClient.key, which loads the AndroidKeyStore.
    AndroidKeyStoreProvider.install();
    // The bridge lives as long as the process; each test has a new application.
    Field instance = PersonalReminders.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Reflection reaches the private static field; a null target is how a static field is written.
    instance.set(null, null);
    server = OrganizerServer.start();
    anna = server.addUser("anna", "organizer");
    app = RuntimeEnvironment.getApplication();
    // Granted up front so posting notifications and full-screen intents is allowed; GuardsTest
    // later revokes POST_NOTIFICATIONS to reach the missing-grant path.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // Points ApiClient.server at this test's server, so no call in a test uses the built-in
    // default.
    ApiClient.prefs(app).edit().putString("server", server.url()).commit();
  }

  @After public void stopServer() { server.stop(); }

  /** Opens the app, signs in on its page and waits for the first poll to record the owner. */
  ActivityController<MainActivity> signIn() throws Exception {
    // setup() runs the activity through onCreate and onResume, so the page is loading and the
    // bridge is attached before sign-in.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/login").openConnection();
    // Redirects are not followed so the Set-Cookie header of the login response itself can be
    // read.
    login.setInstanceFollowRedirects(false);
    login.setDoOutput(true);
    login.getOutputStream().write("name=anna&password=organizer".getBytes(StandardCharsets.UTF_8));
    // MainActivity.session reads this cookie back from CookieManager as the page's session.
    CookieManager.getInstance().setCookie(server.url(), login.getHeaderField("Set-Cookie"));
    // Runs session(), which stores the cookie and broadcasts StationReminder.
    pageFinished(controller.get());
    // The poll writes notification_owner from the server's user_id, so this wait ends once the
    // first poll has recorded the owner.
    await(() -> ApiClient.prefs(app).getLong("notification_owner", -1) == anna);
    return controller;
  }

  static WebView web(MainActivity activity) {
    // MainActivity sets the WebView as its whole content view, so it is the only child of
    // android.R.id.content.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  void pageFinished(MainActivity activity) {
    // The shadow returns the client MainActivity installed, so this runs the app's own
    // onPageFinished.
    shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), server.url() + "/");
  }

  /** The action bar item "Notifiche" opens the push dialog. */
  static AlertDialog pushSettings(MainActivity activity) {
    // onOptionsItemSelected ignores which item it gets, so any menu item opens the dialog.
    activity.onOptionsItemSelected(new RoboMenuItem());
    // Idling lets the dialog be shown before the latest one is fetched.
    ShadowLooper.idleMainLooper();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Presses "Attiva / verifica" and waits for the binding. */
  void register(MainActivity activity) {
    pushSettings(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The status starts with "Verifica" while the check runs; waiting until it no longer does lets
    // the assertion see the finished result.
    await(() -> NativePush.binding(app) != null && !ApiClient.prefs(app).getString("push_status", "").startsWith("Verifica"));
    assertTrue(NativePush.binding(app) != null);
  }

  NotificationManager notifications() { return app.getSystemService(NotificationManager.class); }

  /** All texts shown under a view, one per line. */
  static String texts(View view) {
    // Buttons and switches are TextViews too, so their labels are collected as well.
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) all.append(texts(((ViewGroup) view).getChildAt(index)));
    return all.toString();
  }

  /** The user's grant of full-screen alerts, which Robolectric's notification service never gives. */
  @Implements(NotificationManager.class)
  public static class FullScreenAllowed extends ShadowNotificationManager {
    @Implementation protected boolean canUseFullScreenIntent() { return true; }
  }

  static void await(BooleanSupplier condition) {
    // At most 400 tries of about 10 ms, roughly four seconds; if the condition never holds the
    // method simply returns and the caller's assertion reports the failure.
    for (int tries = 0; tries < 400 && !condition.getAsBoolean(); tries++) {
      ShadowLooper.idleMainLooper();
      // An interrupt ends the wait early without failing the test.
      try { Thread.sleep(10); } catch (InterruptedException stop) { return; }
    }
  }
}
