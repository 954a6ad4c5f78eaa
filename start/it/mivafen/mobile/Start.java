/*
 * The start command (see README): starts the stand-in server, creates MainActivity under
 * Robolectric, the app's host here, with the "server" setting pointing at it, does only the
 * host's part (the page's sign-in, the page load finishing, the "Notifiche" item and its button)
 * and prints what the app shows and holds.
 */
package it.mivafen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import it.mivafen.stubs.AndroidKeyStoreProvider;
import it.mivafen.stubs.OrganizerServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs as a JUnit test under Robolectric, so the Android classes and MainActivity run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    // Installed before anything touches the keystore, since Robolectric provides no
    // AndroidKeyStore provider.
    AndroidKeyStoreProvider.install();
    OrganizerServer server = OrganizerServer.start();
    server.addUser("anna", "organizer");
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // commit writes synchronously, so the setting is stored before the activity is created.
    ApiClient.prefs(app).edit().putString("server", server.url()).commit();

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("tab", "requests")).setup();
    // Assumes the WebView is the first child of the content view.
    WebView web = (WebView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Page loaded: " + shadowOf(web).getLastLoadedUrl());

    // The page's sign-in form, then the page load finishing.
    HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/login").openConnection();
    // Without this the connection would follow the 303 to "/", and the Set-Cookie header of the
    // sign-in answer would be lost.
    login.setInstanceFollowRedirects(false);
    login.setDoOutput(true);
    login.getOutputStream().write("name=anna&password=organizer".getBytes(StandardCharsets.UTF_8));
    System.out.println("Sign-in answer: " + login.getResponseCode());
    // Hands the session cookie to the WebView's cookie store, as the page's own sign-in would.
    CookieManager.getInstance().setCookie(server.url(), login.getHeaderField("Set-Cookie"));
    // Called by hand because Robolectric's WebView does not load pages, so the client never hears
    // of a finished load.
    shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "/");
    await(() -> ApiClient.prefs(app).getLong("notification_owner", -1) > 0);

    // A blank RoboMenuItem stands in for the tapped item. Idling the looper then lets the dialog
    // appear.
    controller.get().onOptionsItemSelected(new RoboMenuItem());
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Waits until a binding is stored and the status no longer starts with "Verifica".
    await(() -> NativePush.binding(app) != null && !ApiClient.prefs(app).getString("push_status", "").startsWith("Verifica"));

    System.out.println("Tab: " + controller.get().getIntent().getStringExtra("tab"));
    System.out.println("Session recorded: " + ApiClient.prefs(app).getString("session", "(none)"));
    System.out.println("Owner: " + ApiClient.prefs(app).getLong("notification_owner", -1));
    System.out.println("Push status: " + ApiClient.prefs(app).getString("push_status", ""));
    controller.pause().stop().destroy();
    server.stop();
  }

  /**
   * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each time so posted
   * callbacks run. On timeout it returns quietly and the printed state shows how far things got.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(25);
    }
  }
}
