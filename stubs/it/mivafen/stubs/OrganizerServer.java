/*
 * Stand-in for the app's web server (see README), which cannot be reached here: a small in-memory
 * HTTP server on localhost. It serves the page the WebView loads with its sign-in (a "session"
 * cookie), the signed-in user's pending events for ApiClient.poll, and the push endpoints
 * NativePush uses. queue() adds an event for a user and sends it as a data message to the
 * user's registered device, so the pushed-message path can be run end to end.
 */
package it.mivafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrganizerServer {
  private final HttpServer http;
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, Long> userIds = new HashMap<>();
  private final Map<String, Long> sessions = new HashMap<>();
  /** Bindings by registration token. */
  private final Map<String, JSONObject> bindings = new HashMap<>();
  private final List<JSONObject> events = new ArrayList<>();
  private final Set<Long> presented = new HashSet<>();
  private final Map<String, Map<String, String>> pushes = new HashMap<>();
  private boolean pushEnabled = true, pushReady = true;
  private long nextId = 1000;

  private OrganizerServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception error) {
        send(exchange, 500, "text/plain", String.valueOf(error));
      }
    });
    http.start();
  }

  public static OrganizerServer start() throws IOException { return new OrganizerServer(); }

  public void stop() { http.stop(0); }

  /** The value of the app's "server" setting that points it here. */
  public String url() { return "http://localhost:" + http.getAddress().getPort(); }

  public synchronized long addUser(String name, String password) {
    passwords.put(name, password);
    userIds.put(name, ++nextId);
    return nextId;
  }

  /** What the administrator has set up: the Android push service linked, and started. */
  public synchronized void setPush(boolean enabled, boolean ready) {
    pushEnabled = enabled;
    pushReady = ready;
  }

  /** A copy of the user's active push binding, or null. */
  public synchronized JSONObject binding(long userId) throws Exception {
    for (JSONObject binding : bindings.values()) if (binding.getLong("user_id") == userId) return new JSONObject(binding.toString());
    return null;
  }

  /** The data of the last message sent to a device token, or null. */
  public synchronized Map<String, String> lastPush(String token) { return pushes.get(token); }

  public synchronized boolean presented(long eventId) { return presented.contains(eventId); }

  /** Adds a pending event for the user and pushes it to the user's registered devices. */
  public synchronized JSONObject queue(long userId, String kind, String title, String message, String priority, JSONObject payload) throws Exception {
    JSONObject event = new JSONObject()
      .put("id", ++nextId)
      .put("owner_id", userId)
      .put("kind", kind)
      .put("title", title)
      .put("message", message)
      .put("priority", priority)
      .put("payload", payload)
      .put("is_read", 0)
      .put("expires_at", System.currentTimeMillis() / 1000 + 3600);
    events.add(event);
    for (JSONObject binding : bindings.values()) {
      if (binding.getLong("user_id") != userId) continue;
      JSONObject pushed = new JSONObject(event.toString()).put("binding_id", binding.getString("binding_id"));
      Map<String, String> data = new HashMap<>();
      data.put("organizer_event", pushed.toString());
      // The data is only recorded under the device token for lastPush to read. Nothing is
      // delivered to a device or to FirebaseMessagingService here.
      pushes.put(binding.getString("token"), data);
    }
    return event;
  }

  private synchronized void handle(HttpExchange exchange) throws Exception {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Long user = sessions.get(cookie(exchange));
    if ("POST".equals(method) && "/login".equals(path)) {
      Map<String, String> form = form(body);
      String name = form.getOrDefault("name", "");
      if (!passwords.containsKey(name) || !passwords.get(name).equals(form.get("password"))) {
        send(exchange, 401, "text/html", page(null, "", "Nome o password non validi."));
        return;
      }
      String session = UUID.randomUUID().toString();
      sessions.put(session, userIds.get(name));
      exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
      redirect(exchange);
    } else if ("POST".equals(method) && "/logout".equals(path)) {
      sessions.remove(cookie(exchange));
      exchange.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
      redirect(exchange);
    } else if ("POST".equals(method) && "/mobile/push/control".equals(path)) {
      control(exchange, new JSONObject(body));
    } else if (!path.startsWith("/mobile/")) {
      String query = exchange.getRequestURI().getQuery();
      send(exchange, 200, "text/html", page(user, query != null && query.startsWith("tab=") ? query.substring(4) : "schedule", ""));
    } else if (user == null) {
      json(exchange, 401, new JSONObject().put("error", "session"));
    } else if ("GET".equals(method) && "/mobile/events".equals(path)) {
      JSONArray pending = new JSONArray();
      for (JSONObject event : events) if (event.getLong("owner_id") == user && !presented.contains(event.getLong("id"))) pending.put(event);
      json(exchange, 200, new JSONObject().put("user_id", user).put("events", pending));
    } else if ("GET".equals(method) && "/mobile/push/config".equals(path)) {
      // The same fixed ids are returned for every request. They include a non-empty application id
      // and api key, which the FirebaseOptions builder requires.
      json(exchange, 200, new JSONObject().put("android", new JSONObject()
        .put("enabled", pushEnabled)
        .put("ready", pushReady)
        .put("project_id", "organizer-local")
        .put("application_id", "1:000000000000:android:organizer")
        .put("sender_id", "000000000000")
        .put("api_key", "local-stand-in")));
    } else if ("POST".equals(method) && "/mobile/push/register".equals(path)) {
      register(exchange, user, new JSONObject(body));
    } else {
      json(exchange, 404, new JSONObject().put("error", "not found"));
    }
  }

  /** A known registration token of the same user keeps its binding; otherwise a new one is made. */
  private void register(HttpExchange exchange, long user, JSONObject request) throws Exception {
    if (!pushEnabled) {
      json(exchange, 200, new JSONObject().put("enabled", false).put("message", "Il servizio notifiche non è attivo sul server."));
      return;
    }
    JSONObject binding = bindings.get(request.optString("registration_token"));
    if (binding == null || binding.getLong("user_id") != user) {
      binding = new JSONObject().put("binding_id", UUID.randomUUID().toString()).put("registration_token", UUID.randomUUID().toString()).put("user_id", user);
      bindings.put(binding.getString("registration_token"), binding);
    }
    binding.put("token", request.getString("token")).put("device_id", request.getString("device_id")).put("label", request.optString("label"));
    json(exchange, 200, new JSONObject()
      .put("enabled", true)
      .put("message", "Dispositivo registrato.")
      .put("user_id", user)
      .put("binding_id", binding.getString("binding_id"))
      .put("registration_token", binding.getString("registration_token")));
  }

  private void control(HttpExchange exchange, JSONObject request) throws Exception {
    JSONObject binding = bindings.get(request.optString("registration_token"));
    if (binding == null) {
      json(exchange, 401, new JSONObject().put("error", "registration"));
      return;
    }
    switch (request.optString("action")) {
      case "refresh": binding.put("token", request.getString("token")); break;
      case "presented": presented.add(request.getLong("notification_id")); break;
      case "disable": bindings.remove(binding.getString("registration_token")); break;
      default: json(exchange, 400, new JSONObject().put("error", "action")); return;
    }
    json(exchange, 200, new JSONObject().put("ok", true));
  }

  private String page(Long user, String tab, String message) {
    String head = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Organizer</title></head><body>";
    if (user == null) {
      return head + "<h1>Organizer</h1>" + (message.isEmpty() ? "" : "<p>" + message + "</p>")
        + "<form method=\"post\" action=\"/login\"><input name=\"name\"><input name=\"password\" type=\"password\"><button>Accedi</button></form></body></html>";
    }
    return head + "<h1>Organizer</h1><nav><a href=\"/?tab=schedule\">Turni</a> <a href=\"/?tab=requests\">Richieste</a></nav>"
      + "<section id=\"" + tab.replaceAll("[^a-z]", "") + "\"></section><form method=\"post\" action=\"/logout\"><button>Esci</button></form></body></html>";
  }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header != null) for (String part : header.split(";")) if (part.trim().startsWith("session=")) return part.trim().substring(8);
    return "";
  }

  private static Map<String, String> form(String body) {
    Map<String, String> fields = new HashMap<>();
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return fields;
  }

  private static void redirect(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().add("Location", "/");
    exchange.sendResponseHeaders(303, -1);
    exchange.close();
  }

  private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
    send(exchange, status, "application/json", body.toString());
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
