/*
 * Checks where each job refuses input or stops: the notification presenter, the push message
 * service, push sync and the reminder bridge. Each test builds an input that should be accepted,
 * changes one field to break a single rule, and asserts on what is or is not posted, or on the
 * returned status or error text. Notifications are looked up by id through the Robolectric
 * notification shadow, so a null title means nothing is posted under that id.
 */
package it.mivafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The guards and stopping points of the push, notification and reminder jobs. */
public class GuardsTest extends AppTest {
  /**
   * Builds an event owned by the signed-in user; tests then override one field with put so that
   * each event fails a single guard.
   */
  private JSONObject event(long id, String kind, String day) throws Exception {
    return new JSONObject().put("id", id).put("owner_id", anna).put("kind", kind).put("title", "Evento " + id)
      .put("message", "Dettagli").put("priority", "normal").put("payload", new JSONObject().put("date", day));
  }

  /**
   * Null when no notification with that id is posted.
   */
  private String title(int id) {
    Notification shown = shadowOf(notifications()).getNotification(id);
    return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
  }

  @Test public void presenterRejectsOtherOwnersAndBindingsAndSkipsReadAndRepeatedEvents() throws Exception {
    signIn();
    // These three events each differ from an accepted one in a single field: owner_id, user_id or
    // binding_id. The presenter refuses all three, and nothing is posted.
    assertFalse(NotificationPresenter.present(app, event(50, "request", "").put("owner_id", anna + 1)));
    assertFalse(NotificationPresenter.present(app, event(50, "request", "").put("user_id", anna + 1)));
    assertFalse(NotificationPresenter.present(app, event(50, "request", "").put("binding_id", "other")));
    assertNull(title(50));
    // The same id is then accepted and shown, so the refusals did not mark id 50 as already seen.
    assertTrue(NotificationPresenter.present(app, event(50, "request", "")));
    assertEquals("Evento 50", title(50));
    // After the user dismisses it, presenting id 50 again still returns true but posts nothing,
    // because a repeated event counts as handled.
    notifications().cancel(50);
    assertTrue(NotificationPresenter.present(app, event(50, "request", "")));
    assertNull(title(50));
    assertTrue(NotificationPresenter.present(app, event(51, "request", "")));
    // An event marked read is accepted without being posted.
    assertTrue(NotificationPresenter.present(app, event(51, "request", "").put("is_read", 1)));
    assertNull(title(51));
  }

  /**
   * Station events share notification id 900001. Event 38 arrives after event 40 on the same day
   * and leaves 40 shown. Event 39 on the next day replaces it, even though its id is lower. A
   * station_update clears 900001 and posts under its own id, 41.
   */
  @Test public void stationEventsKeepTheNewestOfTheirDay() throws Exception {
    signIn();
    assertTrue(NotificationPresenter.present(app, event(40, "station", "2026-07-01")));
    assertTrue(NotificationPresenter.present(app, event(38, "station", "2026-07-01")));
    assertEquals("Evento 40", title(900001));
    assertTrue(NotificationPresenter.present(app, event(39, "station", "2026-07-02")));
    assertEquals("Evento 39", title(900001));
    assertTrue(NotificationPresenter.present(app, event(41, "station_update", "2026-07-02")));
    assertNull(title(900001));
    assertEquals("Evento 41", title(41));
  }

  @Test public void messagesOversizedForAnotherBindingOrExpiredAreDropped() throws Exception {
    // Push messages are checked against a registered binding, so the test registers first.
    register(signIn().get());
    OrganizerMessagingService service = Robolectric.setupService(OrganizerMessagingService.class);
    String binding = NativePush.binding(app).getString("binding_id");
    // expires_at is in epoch seconds. soon is one minute ahead, and soon - 120 is one minute ago,
    // which makes event 62 expired.
    long soon = Instant.ofEpochMilli(System.currentTimeMillis()).getEpochSecond() + 60;
    // Each event breaks one rule: 60 carries a 12000-character message, 61 names another binding,
    // 62 has expired, and 63 belongs to another owner.
    JSONObject[] dropped = {
      event(60, "request", "").put("binding_id", binding).put("expires_at", soon).put("message", new String(new char[12000]).replace('\0', 'x')),
      event(61, "request", "").put("binding_id", "other").put("expires_at", soon),
      event(62, "request", "").put("binding_id", binding).put("expires_at", soon - 120),
      event(63, "request", "").put("binding_id", binding).put("expires_at", soon).put("owner_id", anna + 1),
    };
    for (JSONObject event : dropped) {
      Map<String, String> data = new HashMap<>();
      // The event travels as JSON text under the organizer_event data key.
      data.put("organizer_event", event.toString());
      service.onMessageReceived(new RemoteMessage(data));
      assertNull(title(event.getInt("id")));
    }
    // Beyond the per-id checks, nothing at all was posted.
    assertEquals(0, shadowOf(notifications()).size());
  }

  /**
   * Clears the old status so the wait cannot end on a leftover value. It then runs sync and waits
   * until the status no longer starts with "Verifica"; a missing status counts as still checking.
   */
  private String sync() {
    ApiClient.prefs(app).edit().remove("push_status").commit();
    NativePush.sync(app);
    await(() -> !ApiClient.prefs(app).getString("push_status", "Verifica").startsWith("Verifica"));
    return ApiClient.prefs(app).getString("push_status", "");
  }

  /**
   * The setup advances one step at a time, and sync must stop at the first missing piece. The
   * steps are: no session, a session without a recorded owner, an owner whose session the server
   * does not accept, push not configured, push configured but not started, and finally no
   * notification grant.
   */
  @Test public void pushSyncStopsWhereTheSetupIsIncomplete() throws Exception {
    assertEquals("Accedi a Organizer per attivare le notifiche.", sync());
    ApiClient.prefs(app).edit().putString("session", "expired").commit();
    assertEquals("Completa l’accesso, poi premi Attiva / verifica.", sync());
    ApiClient.prefs(app).edit().putLong("notification_owner", anna).commit();
    assertEquals("Accedi nuovamente a Organizer per verificare le notifiche.", sync());
    signIn();
    server.setPush(false, false);
    assertEquals("Il servizio notifiche Android deve essere collegato dall’amministratore.", sync());
    server.setPush(true, false);
    assertEquals("Telefono registrato. L’amministratore deve avviare il servizio notifiche sul server.", sync());
    // Even in that partial state the phone has been registered, so a binding exists.
    assertNotNull(NativePush.binding(app));
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("Consenti le notifiche nelle impostazioni Android.", sync());
  }

  @Test public void reminderSavesRejectOtherAccountsSoundsDaysAndPastAlerts() throws Exception {
    // The bridge is the object the activity exposed to the page as OrganizerReminders.
    PersonalReminders bridge = (PersonalReminders) shadowOf(web(signIn().get())).getJavascriptInterface("OrganizerReminders");
    // A scope is a JSON array of the server URL and the user id; other differs only in the user
    // id.
    String scope = new JSONArray().put(server.url()).put(anna).toString();
    // Two days ahead in the policy's zone, so an alert at 09:00 on that day still lies in the
    // future.
    String day = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(PersonalReminderPolicy.ZONE).toLocalDate().plusDays(2).toString();
    String past = "2026-01-05";
    JSONObject alert = new JSONObject().put("enabled", true).put("leadMinutes", 15).put("sound", "default");
    JSONObject entry = new JSONObject().put("text", "Dentista").put("time", "09:00").put("alert", alert);
    String other = new JSONArray().put(server.url()).put(anna + 1).toString();
    assertEquals("Promemoria non salvato: account o dati non validi.", error(bridge.save(other, day, new JSONObject().put(day, entry).toString())));
    // Month 13 cannot be parsed as a date and is refused with the date error.
    assertEquals("Data o orario del promemoria non validi.", error(bridge.save(scope, "2026-13-01", new JSONObject().put("2026-13-01", entry).toString())));
    assertEquals("L’avviso risulterebbe già passato. Riduci l’anticipo o scegli un orario futuro.", error(bridge.save(scope, past, new JSONObject().put(past, entry).toString())));
    // Copied through its text, so changing the sound below leaves entry untouched.
    JSONObject loud = new JSONObject(entry.toString());
    // Only the sound changes, to a file path, and the bridge refuses it.
    loud.getJSONObject("alert").put("sound", "file:///sdcard/a.mp3");
    assertEquals("Scegli una suoneria disponibile.", error(bridge.save(scope, day, new JSONObject().put(day, loud).toString())));
    // Only the edited day must lie ahead: an older past day is kept.
    assertTrue(new JSONObject(bridge.save(scope, day, new JSONObject().put(day, entry).put(past, entry).toString())).getBoolean("ok"));
  }

  /**
   * Reads the error text from the bridge's JSON answer; getString throws if the answer has no
   * error field.
   */
  private static String error(String answer) throws Exception { return new JSONObject(answer).getString("error"); }
}
