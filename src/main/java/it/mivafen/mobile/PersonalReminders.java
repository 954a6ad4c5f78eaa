/*
 * Schedules and shows personal reminder notifications for notes that a WebView page stores through
 * a JavaScript bridge. attach registers one shared instance as "OrganizerReminders". The page then
 * calls bind, save, status, sounds, preview and the permission requests on it. save checks a
 * per-scope JSON snapshot of day entries and stores it, cancels alarms for days that changed, then
 * rebinds, which sets an exact alarm for each enabled future day. fire takes the broadcast intent
 * built by pending and checks the active scope, ownership, fingerprint and time again before
 * posting, then records a fired fingerprint so one reminder is not posted twice. Alarm and
 * preference changes run under LOCK, and ringtone preview runs on the main looper.
 */
package it.mivafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonalReminders {
    /**
     * Preferences file holding active_scope, the fired:<key> fingerprints and the
     * asked_notifications flag.
     */
    static final String STATE = "organizer_personal_alerts";
    /**
     * Preferences file mapping each scope string to its stored JSON snapshot of day entries.
     */
    static final String NOTES = "mivafen_reminders";
    static final String FIRE = "it.mivafen.mobile.PERSONAL_REMINDER";
    static final String GROUP = "organizer_personal_reminders";
    private static final String DEFAULT_SERVER = "https://reminders.example";

    /**
     * Serializes bind, save, clearActive, restore and fire, so bridge-thread calls and alarm
     * broadcasts do not interleave their alarm and preference updates.
     */
    private static final Object LOCK = new Object();
    /**
     * Created on the first attach and reused afterwards; owner is replaced on each attach or
     * resumed so permission screens open from the current activity, and the weak reference does
     * not keep a finished activity alive.
     */
    private static PersonalReminders instance;
    private WeakReference<Activity> owner;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable so removeCallbacks can cancel an auto-stop that is still pending.
     */
    private final Runnable stopPreviewTask = this::stopPreviewNow;
    private Ringtone preview;

    private PersonalReminders(Activity activity) {
        app = activity.getApplicationContext();
        owner = new WeakReference<>(activity);
    }

    /**
     * Registers the same instance on every WebView passed in and reschedules alarms for the active
     * scope.
     */
    public static synchronized void attach(Activity activity, WebView web) {
        if (instance == null) instance = new PersonalReminders(activity);
        instance.owner = new WeakReference<>(activity);
        web.addJavascriptInterface(instance, "OrganizerReminders");
        restore(instance.app);
    }

    /**
     * Does nothing before the first attach; otherwise updates the owner and reschedules alarms.
     */
    public static void resumed(Activity activity) {
        if (instance != null) {
            instance.owner = new WeakReference<>(activity);
            restore(instance.app);
        }
    }

    static SharedPreferences state(Context c) { return c.getSharedPreferences(STATE, Context.MODE_PRIVATE); }
    /**
     * A scope with no stored snapshot gives an empty object, and a malformed stored value throws.
     */
    static JSONObject records(Context c, String scope) throws Exception {
        return new JSONObject(c.getSharedPreferences(NOTES, Context.MODE_PRIVATE).getString(scope, "{}"));
    }

    /**
     * The scope must be a JSON array of exactly a string and a number, for example ["x", 42]; any
     * other shape, or any exception, gives false. An empty stored server falls back to
     * DEFAULT_SERVER, a session counts if web_csrf is non-empty or a session key exists, and
     * notification_owner defaults to -1 before PersonalReminderPolicy.owner decides.
     */
    static boolean owns(Context c, String scope) {
        try {
            JSONArray parts = new JSONArray(scope);
            if (parts.length() != 2 || !(parts.get(0) instanceof String) || !(parts.get(1) instanceof Number)) return false;
            SharedPreferences p = c.getSharedPreferences("mivafen", Context.MODE_PRIVATE);
            String server = p.getString("server", "");
            if (server.isEmpty()) server = DEFAULT_SERVER;
            boolean session = !p.getString("web_csrf", "").isEmpty() || p.contains("session");
            return PersonalReminderPolicy.owner(parts.getString(0), parts.getLong(1), server,
                p.getLong("notification_owner", -1), session);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Below API 31 exact alarms need no grant, so only the presence of AlarmManager matters there.
     */
    static boolean exact(Context c) {
        AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return a != null && (Build.VERSION.SDK_INT < 31 || a.canScheduleExactAlarms());
    }

    static String active(Context c) { return state(c).getString("active_scope", ""); }

    static NotificationManager notifications(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * From API 33 the POST_NOTIFICATIONS runtime permission must also be granted, not just the
     * app-level switch.
     */
    static boolean notificationsEnabled(Context c) {
        NotificationManager n = notifications(c);
        return n != null && n.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
             c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    static JSONObject alert(JSONObject record) { return record == null ? null : record.optJSONObject("alert"); }
    static boolean enabled(JSONObject record) {
        JSONObject a = alert(record);
        return a != null && a.optBoolean("enabled", false);
    }

    /**
     * leadMinutes must be a whole JSON number: 15 and 15.0 pass, while 15.5 or the string "15"
     * throw an IllegalArgumentException whose message error passes to the page.
     */
    static int lead(JSONObject record) throws Exception {
        Object n = record.opt("leadMinutes");
        // Comparing doubleValue with intValue rejects fractions and also values outside int range,
        // where intValue no longer equals the original.
        if (!(n instanceof Number) || ((Number) n).doubleValue() != ((Number) n).intValue()) {
            throw new IllegalArgumentException("Scegli un anticipo valido.");
        }
        return ((Number) n).intValue();
    }

    static PersonalReminderPolicy.Plan plan(String day, JSONObject entry) throws Exception {
        return PersonalReminderPolicy.plan(day, entry.optString("time", ""), lead(alert(entry)));
    }

    /**
     * Reads the alert object without a null check, so callers use it only on entries that enabled
     * has already accepted.
     */
    static String sound(JSONObject entry) { return alert(entry).optString("sound", "default"); }

    /**
     * Covers scope, day, text, time, lead and sound, so editing any of them changes the value;
     * fire compares it with the alarm's extra to drop stale alarms, and fired:<key> stores it to
     * stop repeats.
     */
    static String fingerprint(String scope, String day, JSONObject entry) throws Exception {
        return PersonalReminderPolicy.fingerprint(scope, day, entry.getString("text"),
            entry.optString("time", ""), lead(alert(entry)), sound(entry));
    }

    /**
     * Request code is always 0 and extras do not count when Android matches intents, so the data
     * URI built from the scope/day key is what gives each day its own PendingIntent.
     */
    static PendingIntent pending(Context c, String scope, String day, String fingerprint, long at, int flags) {
        Intent i = new Intent(c, PersonalReminderReceiver.class).setAction(FIRE)
            .setData(Uri.parse("organizer-reminder://local/" + PersonalReminderPolicy.key(scope, day)))
            .putExtra("scope", scope).putExtra("day", day).putExtra("fingerprint", fingerprint).putExtra("at", at);
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    static void cancel(Context c, String scope, String day, boolean dismiss) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent, matched by action and data, so
        // the empty fingerprint and zero time do not matter; null means no alarm is set.
        PendingIntent pending = pending(c, scope, day, "", 0, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) { ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pending); pending.cancel(); }
        // With dismiss set, a reminder already on screen under tag personal:<key> is removed as
        // well.
        if (dismiss && notifications(c) != null) notifications(c).cancel("personal:" + PersonalReminderPolicy.key(scope, day), 0);
    }

    /**
     * Returns false without setting an alarm when the entry is disabled, exact alarms are not
     * granted, the time is already past, or this fingerprint has already fired.
     * FLAG_UPDATE_CURRENT replaces the extras of any existing alarm for the same day.
     */
    static boolean schedule(Context c, String scope, String day, JSONObject entry, long now) throws Exception {
        if (!enabled(entry) || !exact(c)) return false;
        PersonalReminderPolicy.Plan plan = plan(day, entry);
        if (plan.notifyAt <= now) return false;
        String fingerprint = fingerprint(scope, day, entry);
        String key = PersonalReminderPolicy.key(scope, day);
        // Stops an unchanged reminder that was already shown from being scheduled again; editing
        // any fingerprinted field makes it schedulable again.
        if (fingerprint.equals(state(c).getString("fired:" + key, ""))) return false;
        PendingIntent pending = pending(c, scope, day, fingerprint, plan.notifyAt, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
            .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, plan.notifyAt, pending);
        return true;
    }

    /**
     * Errors while reading the snapshot are swallowed, so a corrupt snapshot leaves its alarms in
     * place.
     */
    static void cancelScope(Context c, String scope) {
        if (scope.isEmpty()) return;
        try {
            JSONObject data = records(c, scope);
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) cancel(c, scope, keys.next(), true);
        } catch (Exception ignored) {}
    }

    /**
     * Switching to a different scope cancels the old scope's alarms first. The commit is
     * synchronous, so a failed write is reported before any scheduling, and a failure on one day
     * is skipped so the other days still get alarms.
     */
    static void bindInternal(Context c, String scope) throws Exception {
        if (!owns(c, scope)) throw new IllegalArgumentException("Accedi al tuo account per attivare i promemoria.");
        String old = active(c);
        if (!old.equals(scope)) cancelScope(c, old);
        if (!state(c).edit().putString("active_scope", scope).commit())
            throw new IllegalStateException("Promemoria non attivato. Riprova.");
        JSONObject data = records(c, scope);
        Iterator<String> days = data.keys();
        long now = System.currentTimeMillis();
        while (days.hasNext()) {
            String day = days.next();
            JSONObject entry = data.optJSONObject(day);
            try { schedule(c, scope, day, entry, now); } catch (Exception ignored) {}
        }
    }

    /**
     * If the stored active scope is no longer owned, its alarms and notifications are cancelled
     * and it is cleared; otherwise everything is rescheduled.
     */
    public static void restore(Context c) {
        synchronized (LOCK) {
            String scope = active(c);
            if (scope.isEmpty()) return;
            if (!owns(c, scope)) { cancelScope(c, scope); state(c).edit().remove("active_scope").apply(); return; }
            try { bindInternal(c, scope); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the status JSON on success or the error JSON, and does not throw to the page.
     */
    @JavascriptInterface
    public String bind(String scope) {
        synchronized (LOCK) {
            try { bindInternal(app, scope); return status(scope); }
            catch (Exception e) { return error(e); }
        }
    }

    @JavascriptInterface
    public void clearActive() {
        synchronized (LOCK) {
            cancelScope(app, active(app));
            state(app).edit().remove("active_scope").apply();
        }
        stopPreview();
    }

    /**
     * Rejects unowned scopes, scopes over 512 characters, and snapshots that are null or over
     * 131072 characters; each entry needs text that is non-blank and at most 1000 characters.
     */
    @JavascriptInterface
    public String save(String scope, String day, String snapshot) {
        synchronized (LOCK) {
            try {
                if (!owns(app, scope) || scope.length() > 512 || snapshot == null || snapshot.length() > 131072)
                    throw new IllegalArgumentException("Promemoria non salvato: account o dati non validi.");
                JSONObject next = new JSONObject(snapshot), old = records(app, scope);
                Iterator<String> it = next.keys();
                while (it.hasNext()) {
                    String d = it.next(); JSONObject e = next.optJSONObject(d);
                    if (e == null || !(e.opt("text") instanceof String) || e.getString("text").trim().isEmpty()
                        || e.getString("text").length() > 1000) throw new IllegalArgumentException("Scrivi un promemoria di massimo 1000 caratteri.");
                    // Run only for its exceptions: a day key the policy rejects stops the whole
                    // save, whatever the time or alert.
                    PersonalReminderPolicy.plan(d, "12:00", 0);
                    if (enabled(e)) {
                        if (!PersonalReminderPolicy.sound(sound(e))) throw new IllegalArgumentException("Scegli una suoneria disponibile.");
                        PersonalReminderPolicy.Plan p = plan(d, e);
                        // Only the day being edited must lie in the future, so older enabled days
                        // already in the past do not block saving.
                        if (d.equals(day)) PersonalReminderPolicy.future(p, System.currentTimeMillis());
                    }
                }
                // The snapshot string is stored as received, after every entry has been checked.
                if (!app.getSharedPreferences(NOTES, Context.MODE_PRIVATE).edit().putString(scope, snapshot).commit())
                    throw new IllegalStateException("Promemoria non salvato. Riprova.");
                // The union of old and new day keys; a day's alarm and notification are cancelled
                // if it is the edited day, was added or removed, or its JSON text differs.
                // bindInternal then reschedules, and unchanged days keep their alarms.
                Set<String> changed = new HashSet<>();
                Iterator<String> oldDays = old.keys(); while (oldDays.hasNext()) changed.add(oldDays.next());
                Iterator<String> newDays = next.keys(); while (newDays.hasNext()) changed.add(newDays.next());
                for (String d : changed) {
                    JSONObject o = old.optJSONObject(d), n = next.optJSONObject(d);
                    if (d.equals(day) || o == null || n == null || !o.toString().equals(n.toString()))
                        cancel(app, scope, d, true);
                }
                bindInternal(app, scope); return status(scope);
            } catch (Exception e) { return error(e); }
        }
    }

    /**
     * Only IllegalArgumentException messages, which are the user-facing ones, reach the page;
     * other failures get a generic text.
     */
    private static String error(Exception e) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false).put("error", e instanceof IllegalArgumentException ? e.getMessage() : "Promemoria non disponibile. Riprova."); }
        catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * Runs without LOCK, and ok is true even if a check inside fails part way.
     */
    @JavascriptInterface
    public String status(String scope) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true).put("native", true).put("owns", owns(app, scope))
                .put("notifications", notificationsEnabled(app)).put("exact", exact(app));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * "silent" gives null (no sound), "default" gives the system notification sound, and anything
     * else is parsed as a content URI such as those built by sounds.
     */
    static Uri uri(String sound) {
        return "silent".equals(sound) ? null :
            "default".equals(sound) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
            Uri.parse(sound);
    }

    /**
     * Uses one channel per sound, with an id from the first 16 characters of the sound's digest,
     * because a channel's sound cannot be changed once it is created. Assumes NotificationManager
     * is available.
     */
    static String channel(Context c, String soundRef) {
        String channel = "organizer_personal_v1_" + PersonalReminderPolicy.digest(soundRef).substring(0, 16);
        NotificationManager n = notifications(c);
        n.createNotificationChannelGroup(new NotificationChannelGroup(GROUP, "Promemoria personali"));
        NotificationChannel ch = new NotificationChannel(channel, "Promemoria personali", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Appuntamenti e note personali con avviso anticipato");
        ch.setGroup(GROUP);
        ch.setSound(uri(soundRef), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(false);
        n.createNotificationChannel(ch);
        return channel;
    }

    /**
     * Drops the alarm if the scope is not active or not owned, the entry is disabled, or the
     * fingerprint or time differ from the intent, which means the entry was edited after
     * scheduling. Any exception, including a missing time, is only logged.
     */
    static void fire(Context c, Intent input) {
        synchronized (LOCK) {
            try {
                String scope = input.getStringExtra("scope"), day = input.getStringExtra("day");
                if (scope == null || day == null || !scope.equals(active(c)) || !owns(c, scope)) return;
                JSONObject entry = records(c, scope).optJSONObject(day);
                if (!enabled(entry)) return;
                PersonalReminderPolicy.Plan plan = plan(day, entry);
                String current = fingerprint(scope, day, entry);
                if (!current.equals(input.getStringExtra("fingerprint")) || plan.notifyAt != input.getLongExtra("at", -1)) return;
                long now = System.currentTimeMillis();
                // An alarm delivered early is set again for the planned time instead of posting
                // now.
                if (now < plan.notifyAt) { schedule(c, scope, day, entry, now); return; }
                String key = PersonalReminderPolicy.key(scope, day);
                if (current.equals(state(c).getString("fired:" + key, "")) || !notificationsEnabled(c)) return;
                NotificationManager n = notifications(c);
                String channelId = channel(c, sound(entry));
                NotificationChannel ch = n.getNotificationChannel(channelId);
                // A channel the user blocked gets nothing posted and no fired mark.
                if (ch == null || ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
                Intent open = new Intent().setClassName(c.getPackageName(), "it.mivafen.mobile.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pi = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Expects a YYYY-MM-DD day key: characters 8–9 and 5–6 give "day/month", followed
                // by the entry time.
                String line = day.substring(8, 10) + "/" + day.substring(5, 7) + " · " + entry.getString("time");
                String text = line + " — " + entry.getString("text");
                int icon = c.getApplicationInfo().icon;
                if (icon == 0) icon = android.R.drawable.ic_lock_idle_alarm;
                // Shown on a secure lock screen instead of the note text, because the full
                // notification is VISIBILITY_PRIVATE.
                Notification publicVersion = new Notification.Builder(c, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle("Promemoria personale · Organizer")
                    .setContentText("Hai un appuntamento da ricordare.")
                    .build();
                Notification notification = new Notification.Builder(c, channelId)
                    .setSmallIcon(icon).setContentTitle("Promemoria personale · Organizer")
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion).setAutoCancel(true).setContentIntent(pi).setShowWhen(true).build();
                // The personal:<key> tag matches the one cancel uses for dismissal.
                n.notify("personal:" + key, 0, notification);
                // Recorded only after posting, so a failure before this point lets a later alarm
                // try again.
                state(c).edit().putString("fired:" + key, current).commit();
            } catch (Exception ignored) {
                Log.w("OrganizerReminder", "Avviso personale non presentato.");
            }
        }
    }

    /**
     * Two fixed choices come first, then device notification and alarm sounds sorted by title; a
     * query failure returns whatever was built so far.
     */
    @JavascriptInterface
    public String sounds() {
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONObject().put("value", "default").put("label", "Predefinita del telefono"));
            out.put(new JSONObject().put("value", "silent").put("label", "Silenzioso"));
            try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_NOTIFICATION + " != 0 OR " + MediaStore.Audio.Media.IS_ALARM + " != 0",
                null, MediaStore.Audio.Media.TITLE + " ASC")) {
                // The cap of 130 includes the two fixed choices, leaving at most 128 device
                // sounds.
                while (cursor != null && cursor.moveToNext() && out.length() < 130) {
                    String value = "content://media/internal/audio/media/" + cursor.getLong(0);
                    out.put(new JSONObject().put("value", value).put("label", cursor.getString(1)));
                }
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    @JavascriptInterface
    public boolean preview(String soundRef) {
        // The sound is checked before any main-thread work; true means the preview was queued, not
        // that it played.
        if (!PersonalReminderPolicy.sound(soundRef)) return false;
        main.post(() -> {
            // Stops any current preview and its pending auto-stop before starting a new one.
            main.removeCallbacks(stopPreviewTask); stopPreviewNow();
            if ("silent".equals(soundRef)) return;
            try {
                preview = RingtoneManager.getRingtone(app, uri(soundRef));
                if (preview != null) {
                    preview.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
                    if (Build.VERSION.SDK_INT >= 28) preview.setLooping(false);
                    // The preview stops itself after 3 seconds unless another preview or
                    // stopPreview comes first.
                    preview.play(); main.postDelayed(stopPreviewTask, 3000);
                }
            } catch (Exception ignored) {}
        });
        return true;
    }

    private void stopPreviewNow() { if (preview != null) { preview.stop(); preview = null; } }
    @JavascriptInterface public void stopPreview() { main.post(this::stopPreviewNow); }

    /**
     * Opens the exact-alarm settings screen only on API 31+, when the permission is not yet
     * granted and the activity still exists.
     */
    @JavascriptInterface public void requestExact() {
        main.post(() -> {
            Activity a = owner.get();
            if (a == null || Build.VERSION.SDK_INT < 31 || exact(app)) return;
            try { a.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + app.getPackageName()))); } catch (Exception ignored) {}
        });
    }

    /**
     * On API 33+ without the permission, asks at runtime the first time, or again when the system
     * says a rationale should be shown. In every other case, including permanent denial or older
     * APIs, it opens the app's notification settings.
     */
    @JavascriptInterface public void requestNotifications() {
        main.post(() -> {
            Activity a = owner.get(); if (a == null) return;
            try {
                boolean asked = state(app).getBoolean("asked_notifications", false);
                if (Build.VERSION.SDK_INT >= 33 &&
                    app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                    (!asked || a.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
                    state(app).edit().putBoolean("asked_notifications", true).apply();
                    a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0xEE9E);
                } else {
                    a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName()));
                }
            } catch (Exception ignored) {}
        });
    }
}
