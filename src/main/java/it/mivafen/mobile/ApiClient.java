/*
 * The app's client for its server. It keeps the "mivafen" preferences (server, session, owner),
 * stores secrets encrypted with a key held in the Android keystore, sends JSON requests carrying
 * the signed-in session, creates the notification channels and polls the server for the signed-in
 * user's pending events. A 401 from the poll ends the session here too.
 */
package it.mivafen.mobile;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
  private static final String DEFAULT_SERVER = "https://reminders.example";
  private static final String KEY_ALIAS = "organizer_secrets";
  /** Milliseconds between two station polls while a session exists. */
  private static final long POLL_INTERVAL = 15 * 60 * 1000;

  static final class Result {
    final int status;
    final String body;

    Result(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("mivafen", Context.MODE_PRIVATE);
  }

  /** An empty setting gives the same default PersonalReminders.owns uses. */
  static String server(Context context) {
    String server = prefs(context).getString("server", "");
    return server.isEmpty() ? DEFAULT_SERVER : server;
  }

  /** Created once and kept, so every call gives the same id for this installation. */
  static synchronized String device(Context context) {
    String device = prefs(context).getString("device_id", "");
    if (device.isEmpty()) {
      device = UUID.randomUUID().toString();
      prefs(context).edit().putString("device_id", device).commit();
    }
    return device;
  }

  /** Same rule as PersonalReminders.owns. */
  static boolean hasSession(Context context) {
    return !prefs(context).getString("web_csrf", "").isEmpty() || prefs(context).contains("session");
  }

  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  /** A missing or unreadable secret throws. */
  static String secret(Context context, String key) throws Exception {
    String value = prefs(context).getString(key, null);
    String iv = prefs(context).getString(key + "_iv", null);
    if (value == null || iv == null) throw new IllegalStateException("No secret " + key);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  static void saveSecret(Context context, String key, String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    prefs(context).edit()
      .putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP))
      .putString(key + "_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .commit();
  }

  /** JSON over HTTP to the server; a network failure throws. */
  static Result request(Context context, String method, String path, String body) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(server(context) + path).openConnection();
    try {
      http.setConnectTimeout(10000);
      http.setReadTimeout(20000);
      http.setRequestMethod(method);
      http.setRequestProperty("Accept", "application/json");
      String session = prefs(context).getString("session", "");
      if (!session.isEmpty()) http.setRequestProperty("Cookie", "session=" + session);
      String csrf = prefs(context).getString("web_csrf", "");
      if (!csrf.isEmpty()) http.setRequestProperty("X-CSRF-Token", csrf);
      if (!"GET".equals(method)) {
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
      }
      int status = http.getResponseCode();
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      try (InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream()) {
        if (in != null) in.transferTo(read);
      }
      return new Result(status, read.toString(StandardCharsets.UTF_8));
    } finally {
      http.disconnect();
    }
  }

  static void channel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("organizer_station_v1", "Avvisi stazione", NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("mivafen_changes", "Modifiche alle richieste", NotificationManager.IMPORTANCE_DEFAULT));
  }

  /**
   * Asks the server for the signed-in user and that user's pending events, records the owner and
   * presents each event. With again set, the next poll is scheduled while the session lasts.
   */
  static void poll(Context context, boolean again) {
    if (!hasSession(context)) return;
    try {
      Result response = request(context, "GET", "/mobile/events", "{}");
      if (response.status == 401) {
        signOut(context);
        return;
      }
      if (response.status == 200) {
        JSONObject data = new JSONObject(response.body);
        prefs(context).edit().putLong("notification_owner", data.getLong("user_id")).commit();
        JSONArray events = data.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) NotificationPresenter.present(context, events.getJSONObject(index));
      }
    } catch (Exception ignored) {}
    if (again) {
      PendingIntent next = PendingIntent.getBroadcast(context, 0, new Intent(context, StationReminder.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + POLL_INTERVAL, next);
    }
  }

  /** The session is over: its keys go, the push binding is cleared and the reminder scope dropped. */
  static void signOut(Context context) {
    prefs(context).edit().remove("web_csrf").remove("session").remove("notification_owner").commit();
    NativePush.clear(context);
    PersonalReminders.restore(context);
  }
}
