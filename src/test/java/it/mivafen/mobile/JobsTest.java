/*
 * Runs each main job of the app end to end, through its own classes and the test server. The jobs
 * are opening the activity, push registration and token refresh, pushed messages, full-screen
 * station alerts, the station poll, sign-out, the reminders bridge and its alarms, the push
 * settings dialog and the update checks. Most tests begin with signIn. Those that need push also
 * call register, so the server holds a binding with a token. The push helper takes the message the
 * server last sent to that token and passes it to OrganizerMessagingService.onMessageReceived.
 * Later effects are waited for with await before assertions.
 */
package it.mivafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.app.PendingIntent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** One test a job, through the app's own classes as the app joins them. */
public class JobsTest extends AppTest {
  /**
   * The reminder scope for the signed-in user: server URL, then user id.
   */
  private String scope() { return new JSONArray().put(server.url()).put(anna).toString(); }

  /** A day in Rome, days from now, as the reminders page keys it. */
  private static String day(int days) {
    // Uses PersonalReminderPolicy.ZONE, so the day matches the bridge's own even when the test
    // machine runs in another zone.
    return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(PersonalReminderPolicy.ZONE).toLocalDate().plusDays(days).toString();
  }

  private static JSONObject entry(String text, String time) throws Exception {
    // An enabled alert with a 15-minute lead and the default sound.
    JSONObject alert = new JSONObject().put("enabled", true).put("leadMinutes", 15).put("sound", "default");
    return new JSONObject().put("text", text).put("time", time).put("alert", alert);
  }

  private static String reminder(String day, String text) throws Exception {
    // A snapshot of one day, keyed by that day, with the entry at 09:00.
    return new JSONObject().put(day, entry(text, "09:00")).toString();
  }

  private ScheduledAlarm alarmFor(Class<?> receiver) {
    // Checks the scheduled alarms in order and returns the first whose PendingIntent targets the
    // receiver class. Alarms without an operation are skipped, and the result is null when none
    // matches.
    for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
    }
    return null;
  }

  private void push(JSONObject binding) throws Exception {
    // Reads the token from the user's current binding on the server, then fetches the message last
    // sent to it.
    Map<String, String> data = server.lastPush(server.binding(anna).getString("token"));
    Robolectric.setupService(OrganizerMessagingService.class).onMessageReceived(new RemoteMessage(data));
  }

  @Test public void appStartLoadsThePageOnTheTabAndRecordsTheSession() throws Exception {
    // The tab extra must reach the page as a tab query parameter.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("tab", "requests")).setup();
    WebView web = web(controller.get());
    assertEquals(server.url() + "/?tab=requests", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(shadowOf(web).getJavascriptInterface("OrganizerReminders") instanceof PersonalReminders);
    // newIntent goes through onNewIntent, which reloads only because this intent carries a tab
    // extra.
    controller.newIntent(new Intent().putExtra("tab", "schedule"));
    assertEquals(server.url() + "/?tab=schedule", shadowOf(web).getLastLoadedUrl());
    // With history available, back goes back in the WebView instead of finishing the activity.
    shadowOf(web).setCanGoBack(true);
    controller.get().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(controller.get().isFinishing());
    // The session is recorded only once a cookie exists and a page finishes loading, both of which
    // signIn provides.
    signIn();
    assertFalse(ApiClient.prefs(app).getString("session", "").isEmpty());
  }

  @Test public void pushRegistrationStoresTheBinding() throws Exception {
    register(signIn().get());
    JSONObject binding = server.binding(anna);
    // The binding carries the installation id from ApiClient.device, which stays the same across
    // calls.
    assertEquals(ApiClient.device(app), binding.getString("device_id"));
    assertEquals(binding.getString("binding_id"), NativePush.binding(app).getString("binding_id"));
    assertEquals(anna, NativePush.binding(app).getLong("owner_id"));
    assertEquals("Notifiche attive anche con Organizer chiuso.", ApiClient.prefs(app).getString("push_status", ""));
  }

  @Test public void newTokenReachesTheServer() throws Exception {
    register(signIn().get());
    // A refreshed token must reach the server and replace the binding's token; the update lands
    // later, hence the wait.
    Robolectric.setupService(OrganizerMessagingService.class).onNewToken("token-2");
    await(() -> { try { return "token-2".equals(server.binding(anna).getString("token")); } catch (Exception e) { return false; } });
    assertEquals("token-2", server.binding(anna).getString("token"));
  }

  @Test public void pushedMessageIsShownAndReceiptSent() throws Exception {
    register(signIn().get());
    // queue returns the event, and its id is the id the notification is posted under.
    JSONObject event = server.queue(anna, "request", "Richiesta approvata", "Ferie del 3 agosto approvate", "normal", new JSONObject());
    push(server.binding(anna));
    Notification shown = shadowOf(notifications()).getNotification((int) event.getLong("id"));
    assertEquals("Richiesta approvata", shown.extras.getString(Notification.EXTRA_TITLE));
    // The content intent carries the requests tab, so tapping the notification opens that section.
    assertEquals("requests", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("tab"));
    // The receipt follows the notification; the wait ends when the server marks the event as
    // presented.
    await(() -> server.presented(event.optLong("id")));
    assertTrue(server.presented(event.getLong("id")));
  }

  /**
   * FullScreenAllowed makes canUseFullScreenIntent return true, so the station notification can
   * carry a full-screen intent.
   */
  @Config(shadows = FullScreenAllowed.class)
  @Test public void stationAlertShowsFullScreenAndIsDismissed() throws Exception {
    register(signIn().get());
    // Full-screen station alerts are switched on through this preference before the event arrives.
    ApiClient.prefs(app).edit().putBoolean(StationAlerts.ENABLED, true).commit();
    // The alert screen joins label and time_label with a middle dot.
    JSONObject payload = new JSONObject().put("date", day(0)).put("label", "Stazione 4").put("time_label", "07:30");
    server.queue(anna, "station", "Turno in stazione", "Sei in stazione", "high", payload);
    push(server.binding(anna));
    Notification shown = shadowOf(notifications()).getNotification(900001);
    assertNotNull(shown.fullScreenIntent);
    // Starts the alert activity with the intent saved in the notification's full-screen
    // PendingIntent.
    StationAlertActivity alert = Robolectric.buildActivity(StationAlertActivity.class, shadowOf(shown.fullScreenIntent).getSavedIntent()).setup().get();
    assertEquals("Turno in stazione", ((TextView) alert.findViewById(R.id.station_title)).getText().toString());
    assertTrue(texts(alert.getWindow().getDecorView()).contains("Stazione 4 · 07:30"));
    Button close = null;
    // The last touchable Button found is taken as the close button.
    for (android.view.View view : alert.getWindow().getDecorView().getTouchables()) if (view instanceof Button) close = (Button) view;
    assertEquals("Chiudi avviso", close.getText().toString());
    close.performClick();
    assertTrue(alert.isFinishing());
    // Closing both cancels notification 900001 and removes the stored station event.
    assertNull(shadowOf(notifications()).getNotification(900001));
    assertFalse(ApiClient.prefs(app).contains(StationAlerts.EVENT));

    // Second round: a changed event for the same day is shown, and sending its delete intent, as a
    // swipe away would, must clear the notification too.
    server.queue(anna, "station", "Turno cambiato", "Nuovo orario", "high", payload);
    push(server.binding(anna));
    shadowOf(notifications()).getNotification(900001).deleteIntent.send();
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(notifications()).getNotification(900001));

    // Third round: while an alert screen is open, a changed event for the same day must finish
    // that screen.
    server.queue(anna, "station", "Turno in stazione", "Sei in stazione", "high", payload);
    push(server.binding(anna));
    alert = Robolectric.buildActivity(StationAlertActivity.class, shadowOf(shadowOf(notifications()).getNotification(900001).fullScreenIntent).getSavedIntent()).setup().get();
    server.queue(anna, "station", "Turno cambiato", "Nuovo orario", "high", payload);
    push(server.binding(anna));
    ShadowLooper.idleMainLooper();
    assertTrue(alert.isFinishing());
  }

  @Test public void stationPollPresentsPendingEventsAndSchedulesTheNext() throws Exception {
    signIn();
    // With the owner removed, the assertion below shows that this poll writes it again from the
    // server's user_id.
    ApiClient.prefs(app).edit().remove("notification_owner").commit();
    JSONObject event = server.queue(anna, "request", "Cambio turno", "Richiesta di cambio", "normal", new JSONObject());
    // The same broadcast MainActivity sends when it records a new session.
    app.sendBroadcast(new Intent(app, StationReminder.class));
    await(() -> shadowOf(notifications()).getNotification((int) event.optLong("id")) != null);
    assertNotNull(shadowOf(notifications()).getNotification((int) event.getLong("id")));
    assertEquals(anna, ApiClient.prefs(app).getLong("notification_owner", -1));
    // The next poll must be left scheduled as an alarm aimed at StationReminder.
    assertNotNull(alarmFor(StationReminder.class));
  }

  @Test public void sessionRejectedByTheServerSignsOut() throws Exception {
    MainActivity activity = signIn().get();
    register(activity);
    PersonalReminders bridge = (PersonalReminders) shadowOf(web(activity)).getJavascriptInterface("OrganizerReminders");
    // Binding a reminder scope gives sign-out a scope to drop, which active checks below.
    assertTrue(new JSONObject(bridge.bind(scope())).getBoolean("ok"));
    // The server does not accept this session, so the poll gets a 401 and ApiClient.signOut runs.
    ApiClient.prefs(app).edit().putString("session", "expired").commit();
    app.sendBroadcast(new Intent(app, StationReminder.class));
    // Sign-out also removes the push binding on the server, so the wait ends once the server has
    // none.
    await(() -> { try { return server.binding(anna) == null; } catch (Exception e) { return false; } });
    assertNull(server.binding(anna));
    assertNull(NativePush.binding(app));
    assertFalse(ApiClient.hasSession(app));
    assertEquals(-1, ApiClient.prefs(app).getLong("notification_owner", -1));
    // PersonalReminders.restore dropped the bound scope, so active reports an empty one.
    assertEquals("", PersonalReminders.active(app));
    assertEquals("Notifiche da attivare dopo l’accesso.", ApiClient.prefs(app).getString("push_status", ""));
  }

  @Test public void pageWithoutSessionSignsOut() throws Exception {
    MainActivity activity = signIn().get();
    // With no cookies, session() finds no session while one is still stored, and signs out.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    pageFinished(activity);
    assertFalse(ApiClient.hasSession(app));
    assertEquals(-1, ApiClient.prefs(app).getLong("notification_owner", -1));
  }

  @Test public void remindersBridgeBindsSavesAndReports() throws Exception {
    PersonalReminders bridge = (PersonalReminders) shadowOf(web(signIn().get())).getJavascriptInterface("OrganizerReminders");
    assertTrue(new JSONObject(bridge.bind(scope())).getBoolean("ok"));
    // Saving a reminder two days ahead must leave an alarm aimed at PersonalReminderReceiver.
    JSONObject saved = new JSONObject(bridge.save(scope(), day(2), reminder(day(2), "Dentista")));
    assertTrue(saved.getBoolean("ok"));
    assertTrue(saved.getBoolean("owns"));
    assertNotNull(alarmFor(PersonalReminderReceiver.class));
    JSONObject status = new JSONObject(bridge.status(scope()));
    // Both grants are reported because startApp granted notifications and allowed exact alarms.
    assertTrue(status.getBoolean("exact") && status.getBoolean("notifications"));
    // A text of only a space is refused; the message also states the 1000-character limit.
    JSONObject rejected = new JSONObject(bridge.save(scope(), day(2), reminder(day(2), " ")));
    assertEquals("Scrivi un promemoria di massimo 1000 caratteri.", rejected.getString("error"));
  }

  @Test public void reminderAlarmFiresOnceAndBootRestoresIt() throws Exception {
    PersonalReminders bridge = (PersonalReminders) shadowOf(web(signIn().get())).getJavascriptInterface("OrganizerReminders");
    // One reminder ahead, one whose alarm time has just passed.
    LocalDateTime past = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(PersonalReminderPolicy.ZONE).toLocalDateTime().minusMinutes(5);
    // Five minutes ago, formatted as HH:mm, so this entry's alert time has already passed.
    String pastDay = past.toLocalDate().toString(), pastTime = past.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
    JSONObject snapshot = new JSONObject().put(day(2), entry("Dentista", "09:00")).put(pastDay, entry("Farmacia", pastTime));
    // The save is for day(2), so the past day in the snapshot does not make it fail.
    assertTrue(new JSONObject(bridge.save(scope(), day(2), snapshot.toString())).getBoolean("ok"));
    ScheduledAlarm alarm = alarmFor(PersonalReminderReceiver.class);
    // Cancelling the alarm and then sending BOOT_COMPLETED checks that boot handling schedules it
    // again at the same trigger time.
    app.getSystemService(AlarmManager.class).cancel(alarm.operation);
    // setPackage limits the broadcast to this app's own receivers.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    await(() -> alarmFor(PersonalReminderReceiver.class) != null);
    assertEquals(alarm.triggerAtTime, alarmFor(PersonalReminderReceiver.class).triggerAtTime);

    JSONObject due = snapshot.getJSONObject(pastDay);
    // Rebuilds the past entry's PendingIntent from scope, day, fingerprint and planned time, so
    // sending it fires the reminder as its alarm would.
    PendingIntent fire = PersonalReminders.pending(app, scope(), pastDay, PersonalReminders.fingerprint(scope(), pastDay, due),
      PersonalReminders.plan(pastDay, due).notifyAt, PendingIntent.FLAG_UPDATE_CURRENT);
    fire.send();
    await(() -> shadowOf(notifications()).size() > 0);
    Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
    // The notification text ends with the entry's time and text, joined by a dash.
    assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(pastTime + " — Farmacia"));
    notifications().cancelAll();
    // Sending the same intent again must post nothing, because a reminder fires only once.
    fire.send();
    ShadowLooper.idleMainLooper();
    // The sleep gives any late work time to post before the count is checked.
    Thread.sleep(300);
    assertEquals(0, shadowOf(notifications()).size());
  }

  @Test public void pushSettingsShowStatusAndFullScreenSwitch() throws Exception {
    AlertDialog dialog = pushSettings(signIn().get());
    // Before registration the dialog prompts the user to press Attiva / verifica.
    assertTrue(texts(dialog.getWindow().getDecorView()).contains("Premi Attiva / verifica per collegare le notifiche."));
    // A status written through NativePush.status appears in the open dialog once the main looper
    // runs.
    NativePush.status(app, "Verifica del collegamento notifiche…");
    ShadowLooper.idleMainLooper();
    assertTrue(texts(dialog.getWindow().getDecorView()).contains("Verifica del collegamento notifiche…"));
    Switch fullScreen = null;
    // The last touchable Switch in the dialog is taken as the full-screen toggle, and clicking it
    // turns StationAlerts on.
    for (android.view.View view : dialog.getWindow().getDecorView().getTouchables()) if (view instanceof Switch) fullScreen = (Switch) view;
    fullScreen.performClick();
    assertTrue(StationAlerts.enabled(app));
  }

  @Test public void updatePolicyAcceptsGoodInput() throws Exception {
    // A trailing slash is removed; a URL without one is kept as it is.
    assertEquals("http://localhost:8080", UpdatePolicy.server("http://localhost:8080/"));
    assertEquals("https://reminders.example", UpdatePolicy.server("https://reminders.example"));
    byte[] apk = "organizer.apk".getBytes("UTF-8");
    // The hash comes from the same bytes as the payload, and the test passes only if neither
    // policy call below throws.
    byte[] sha = MessageDigest.getInstance("SHA-256").digest(apk);
    UpdatePolicy.metadata("1.2.3", 12, 11, UpdatePolicy.hex(sha), apk.length);
    UpdatePolicy.downloaded(UpdatePolicy.hex(sha), sha, apk.length, apk.length);
  }
}
