/*
 * Stores at most one station alert event as JSON in preferences under EVENT and decides whether it
 * may be shown. prepare validates a new event including expiry, builds the full-screen
 * PendingIntent for StationAlertActivity and saves the event marked accepted_for_display. current
 * revalidates the stored copy without expiry but requires that mark. dismiss and clearDay remove
 * the stored event; dismiss also cancels the posted notification when its stored id matches.
 */
package it.mivafen.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

final class StationAlerts {
    static final String ENABLED = "station_full_screen_enabled";
    static final String EVENT = "station_alert_event";

    static boolean enabled(Context context) { return ApiClient.prefs(context).getBoolean(ENABLED, false); }
    static boolean permitted(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 34 the app must also be allowed to use full-screen intents.
        return manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent());
    }
    private static boolean valid(Context context, JSONObject event, boolean checkExpiration) {
        JSONObject pushBinding = NativePush.binding(context);
        // The -1 defaults fail the positive-owner rule, so a missing owner rejects the event.
        long storedOwner = ApiClient.prefs(context).getLong("notification_owner", -1);
        long owner = event.optLong("owner_id", -1);
        long id = event.optLong("id", 0);
        String binding = pushBinding == null ? "" : pushBinding.optString("binding_id");
        String eventBinding = event.optString("binding_id");
        String kind = event.optString("kind");
        // expires_at is compared in seconds: with now at 999 an expires_at of 1000 passes, and at
        // 1000 it fails.
        return checkExpiration
            ? StationAlertPolicy.allows(enabled(context), permitted(context), kind, storedOwner, owner, id, binding, eventBinding, event.optLong("expires_at", 0), System.currentTimeMillis() / 1000)
            : StationAlertPolicy.keeps(event.optBoolean("accepted_for_display"), enabled(context), permitted(context), kind, storedOwner, owner, id, binding, eventBinding);
    }
    static JSONObject current(Context context) {
        try {
            // A missing entry parses as "{}", whose id of 0 fails validation; a parse failure also
            // yields null.
            JSONObject event = new JSONObject(ApiClient.prefs(context).getString(EVENT, "{}"));
            return valid(context, event, false) ? event : null;
        } catch (Exception error) { return null; }
    }
    static PendingIntent prepare(Context context, JSONObject event) {
        try {
            if (!valid(context, event, true)) return null;
            // The id in the data URI and in the request code keeps intents for different events
            // from replacing each other.
            Intent intent = new Intent(context, StationAlertActivity.class)
                .setData(Uri.parse("organizer://station-alert/" + event.getLong("id")))
                .putExtra("station_event_id", event.getLong("id"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent full = PendingIntent.getActivity(context, (int) event.getLong("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            JSONObject accepted = new JSONObject(event.toString()).put("accepted_for_display", true);
            // commit writes synchronously; if it fails no intent is returned, so the activity is
            // never launched without a stored accepted event.
            return ApiClient.prefs(context).edit().putString(EVENT, accepted.toString()).commit() ? full : null;
        } catch (Exception error) { return null; }
    }
    static PendingIntent dismissIntent(Context context, long id) {
        // Per-id data and request code give each event its own dismiss PendingIntent.
        return PendingIntent.getBroadcast(context, (int) id, new Intent(context, StationAlertDismissReceiver.class)
            .setData(Uri.parse("organizer://dismiss-station/" + id))
            .putExtra("station_event_id", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static void dismiss(Context context, long id) {
        // Shares a monitor with any code that synchronizes on NotificationPresenter.class, so
        // dismissal does not interleave with it.
        synchronized (NotificationPresenter.class) {
            try {
                JSONObject current = new JSONObject(ApiClient.prefs(context).getString(EVENT, "{}"));
                // The stored event is removed only when it is the one being dismissed.
                if (current.optLong("id") == id) ApiClient.prefs(context).edit().remove(EVENT).commit();
                // The notification is left alone unless its recorded event id is positive and
                // equal to this id.
                if (!StationAlertPolicy.matches(id, ApiClient.prefs(context).getLong("station_notification_event", 0))) return;
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(900001);
                ApiClient.prefs(context).edit().remove("station_notification_event").remove("station_notification_day").commit();
            } catch (Exception error) {}
        }
    }
    /**
     * Drops the stored event when its payload date equals date; a null date throws inside the try
     * and is ignored.
     */
    static void clearDay(Context context, String date) {
        try {
            JSONObject current = new JSONObject(ApiClient.prefs(context).getString(EVENT, "{}"));
            JSONObject payload = current.optJSONObject("payload");
            if (payload != null && date.equals(payload.optString("date"))) ApiClient.prefs(context).edit().remove(EVENT).commit();
        } catch (Exception error) {}
    }
}
