/*
 * The app's start: a WebView showing the web app at ApiClient.server, opened on the section the
 * "tab" extra names. The session the page creates is recorded in the "mivafen" preferences when a
 * page finishes loading, which starts station polling; when it is gone the session is signed out.
 * The action bar item "Notifiche" opens PushSettings.
 */
package it.mivafen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
  private WebView web;
  private PushSettings settings;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) { session(); }
    });
    setContentView(web);
    PersonalReminders.attach(this, web);
    settings = new PushSettings(this, () -> NativePush.sync(this));
    open(getIntent().getStringExtra("tab"));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (intent.hasExtra("tab")) open(intent.getStringExtra("tab"));
  }

  private void open(String tab) {
    web.loadUrl(ApiClient.server(this) + (tab == null ? "/" : "/?tab=" + Uri.encode(tab)));
  }

  /** Records the page's session cookie; a session that is gone signs out. */
  private void session() {
    String session = "";
    String cookies = CookieManager.getInstance().getCookie(ApiClient.server(this));
    if (cookies != null) for (String cookie : cookies.split(";")) if (cookie.trim().startsWith("session=")) session = cookie.trim().substring(8);
    if (!session.isEmpty() && !session.equals(ApiClient.prefs(this).getString("session", ""))) {
      ApiClient.prefs(this).edit().putString("session", session).commit();
      sendBroadcast(new Intent(this, StationReminder.class));
    } else if (session.isEmpty() && ApiClient.hasSession(this)) {
      ApiClient.signOut(this);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    PersonalReminders.resumed(this);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    menu.add("Notifiche").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    settings.show();
    return true;
  }

  @Override public void onBackPressed() {
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    settings.close();
    web.destroy();
    super.onDestroy();
  }
}
