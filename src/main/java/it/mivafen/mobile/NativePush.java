/*
 * Keeps this device registered with the server for push messages and reports progress as a status
 * string in preferences. sync checks login, permission and the stored owner, fetches the public
 * Android config, starts Firebase from it, gets a token and hands it to register, which stores the
 * server's binding as a secret. All network work runs in order on one background thread. The
 * generation counter, bumped by clear, lets register notice that a logout or owner change happened
 * while it was waiting, and control clears local state when the server rejects the current
 * binding.
 */
package it.mivafen.mobile;

import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativePush {
  /**
   * A single thread runs every queued job in submission order, so a disable queued by clear runs
   * after any register or control call queued before it.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Captured by sync and compared in register; volatile so the executor thread sees increments
   * made by clear on another thread.
   */
  private static volatile long generation = 0;

  /**
   * Returns the stored binding only when its "server" equals the current server; any failure while
   * reading or parsing it yields null.
   */
  static JSONObject binding(Context context) {
    try {
      JSONObject binding = new JSONObject(ApiClient.secret(context, "push_binding"));
      return ApiClient.server(context).equals(binding.optString("server")) ? binding : null;
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Each getString throws if its field is missing, and the outer catch turns that into null.
   * Synchronized so startup and the executor cannot both delete and recreate the default app at
   * once.
   */
  static synchronized FirebaseApp initialize(Context context, JSONObject config) {
    try {
      FirebaseOptions options = new FirebaseOptions.Builder()
        .setProjectId(config.getString("project_id"))
        .setApplicationId(config.getString("application_id"))
        .setGcmSenderId(config.getString("sender_id"))
        .setApiKey(config.getString("api_key"))
        .build();
      FirebaseApp app;
      try {
        app = FirebaseApp.getInstance();
      } catch (IllegalStateException absent) {
        app = null;
      }
      // An existing default app built for a different application id is deleted and rebuilt with
      // the new options; one with the same id is returned as is.
      if (app != null && !app.getOptions().getApplicationId().equals(options.getApplicationId())) {
        app.delete();
        app = null;
      }
      return app == null ? FirebaseApp.initializeApp(context.getApplicationContext(), options) : app;
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Called at process start with the config last saved by sync, so Firebase has a default app
   * before any message arrives; an empty string means none was saved.
   */
  static void initializeCached(Context context) {
    try {
      String cached = ApiClient.prefs(context).getString("push_public_config", "");
      if (!cached.isEmpty()) initialize(context, new JSONObject(cached));
    } catch (Exception ignored) {}
  }

  static void sync(Context context) {
    Context app = context.getApplicationContext();
    // Read on the caller's thread, before queuing, so a clear that runs later makes this run
    // stale.
    long session = generation;
    executor.execute(() -> {
      try {
        if (!ApiClient.hasSession(app)) {
          status(app, "Accedi a Organizer per attivare le notifiche.");
          return;
        }
        if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          status(app, "Consenti le notifiche nelle impostazioni Android.");
          return;
        }
        // The default -1 marks that no user is recorded.
        long owner = ApiClient.prefs(app).getLong("notification_owner", -1);
        if (owner < 0) {
          status(app, "Completa l’accesso, poi premi Attiva / verifica.");
          return;
        }
        status(app, "Verifica del collegamento notifiche…");
        ApiClient.Result response = ApiClient.request(app, "GET", "/mobile/push/config", "{}");
        if (response.status != 200) {
          status(app, response.status == 401 ? "Accedi nuovamente a Organizer per verificare le notifiche." : "Verifica non completata. Controlla la connessione e riprova.");
          return;
        }
        JSONObject publicConfig = new JSONObject(response.body).getJSONObject("android");
        if (!publicConfig.optBoolean("enabled")) {
          status(app, "Il servizio notifiche Android deve essere collegato dall’amministratore.");
          return;
        }
        FirebaseApp firebase = initialize(app, publicConfig);
        if (firebase == null) {
          status(app, "Configurazione notifiche non disponibile. Contatta l’amministratore.");
          return;
        }
        // Cached only after initialize succeeded here, so initializeCached replays a config that
        // has built an app at least once.
        ApiClient.prefs(app).edit().putString("push_public_config", publicConfig.toString()).apply();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        // The success callback is not on the executor, so register is queued back onto it to stay
        // ordered with clear's disable.
        messaging.getToken()
          .addOnSuccessListener(token -> executor.execute(() -> register(app, owner, session, token, publicConfig.optBoolean("ready"))))
          .addOnFailureListener(error -> status(app, "Collegamento notifiche da riprovare. Controlla la connessione."));
      } catch (Exception error) {
        status(app, "Collegamento notifiche da riprovare. Controlla la connessione.");
      }
    });
  }

  private static void register(Context app, long owner, long session, String token, boolean ready) {
    try {
      // Stops before any request if clear ran or the owner changed since sync started.
      if (session != generation || owner != ApiClient.prefs(app).getLong("notification_owner", -1)) return;
      JSONObject current = binding(app);
      JSONObject request = new JSONObject()
        .put("platform", "android")
        .put("device_id", ApiClient.device(app))
        .put("label", Build.MANUFACTURER + " " + Build.MODEL)
        .put("token", token)
        .put("registration_token", current != null && current.optLong("owner_id") == owner ? current.optString("registration_token") : "");
      ApiClient.Result response = ApiClient.request(app, "POST", "/mobile/push/register", request.toString());
      if (response.status != 200) {
        status(app, "Notifiche da attivare. Riapri questa schermata e riprova.");
        return;
      }
      JSONObject binding = new JSONObject(response.body);
      if (!binding.optBoolean("enabled")) {
        status(app, binding.optString("message", "Dispositivo in attesa di autorizzazione."));
        return;
      }
      // owner_id is copied from the server's user_id and the server is recorded, so binding and
      // OrganizerMessagingService can match them later. getLong throws if user_id is absent, which
      // ends in the catch below.
      binding.put("owner_id", binding.getLong("user_id")).put("server", ApiClient.server(app));
      // Checked again after the request: if a logout or owner change happened while the POST was
      // in flight, the new server binding is disabled instead of saved.
      if (session != generation || owner != ApiClient.prefs(app).getLong("notification_owner", -1)) {
        control(app, binding, "disable", 0, null);
      } else {
        ApiClient.saveSecret(app, "push_binding", binding.toString());
        status(app, ready ? "Notifiche attive anche con Organizer chiuso." : "Telefono registrato. L’amministratore deve avviare il servizio notifiche sul server.");
      }
    } catch (Exception error) {
      status(app, "Collegamento notifiche da riprovare.");
    }
  }

  static void refresh(Context context, String token) {
    Context app = context.getApplicationContext();
    executor.execute(() -> {
      JSONObject binding = binding(app);
      if (binding != null) control(app, binding, "refresh", 0, token);
    });
  }

  static void receipt(Context context, JSONObject binding, long eventId) {
    Context app = context.getApplicationContext();
    executor.execute(() -> control(app, binding, "presented", eventId, null));
  }

  private static void control(Context context, JSONObject binding, String action, long eventId, String token) {
    try {
      // A binding from another server is never sent to the current one.
      if (!ApiClient.server(context).equals(binding.optString("server"))) return;
      JSONObject request = new JSONObject().put("registration_token", binding.getString("registration_token")).put("action", action);
      if (eventId > 0) request.put("notification_id", eventId);
      if (token != null) request.put("token", token);
      ApiClient.Result response = ApiClient.request(context, "POST", "/mobile/push/control", request.toString());
      // On 401 local state is cleared only if the stored binding is still the one just used;
      // comparing binding_id keeps a newer binding saved meanwhile.
      if (response.status == 401) {
        JSONObject current = binding(context);
        if (binding.optString("binding_id").equals(current == null ? "" : current.optString("binding_id"))) clear(context);
      }
    } catch (Exception ignored) {}
  }

  /**
   * The binding is read before the keys are removed so the disable can still be sent. commit is
   * synchronous, so the state is gone when this returns.
   */
  static synchronized void clear(Context context) {
    Context app = context.getApplicationContext();
    generation++;
    JSONObject binding = binding(app);
    ApiClient.prefs(app).edit()
      .remove("push_binding")
      .remove("push_binding_iv")
      .remove("station_alert_event")
      .putString("push_status", "Notifiche da attivare dopo l’accesso.")
      .commit();
    // Disable and token deletion run on the executor, after work already queued.
    executor.execute(() -> {
      if (binding != null) control(app, binding, "disable", 0, null);
      try {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        FirebaseMessaging.getInstance().deleteToken();
      } catch (Exception ignored) {}
    });
  }

  static void status(Context context, String message) {
    ApiClient.prefs(context).edit().putString("push_status", message).apply();
  }
}
