/*
 * Decides whether a server event becomes a system notification, posts it, and records it. It
 * rejects events for another owner or binding. It handles read events by cancelling and drops
 * duplicates and out-of-order station events per day. After posting it saves the seen list and
 * per-day sequence. It returns true when the event was handled, whether shown or skipped on
 * purpose, and false when it was rejected or failed; OrganizerMessagingService sends a receipt
 * only on true.
 */
package it.mivafen.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationPresenter {
  /**
   * Synchronized because the seen list and sequences are read, changed and written back within one
   * call.
   */
  static synchronized boolean present(Context context, JSONObject event) {
    try {
      long eventId = event.getLong("id");
      long owner = ApiClient.prefs(context).getLong("notification_owner", -1);
      // A missing owner_id or user_id defaults to the owner and passes; a present one must match.
      if (owner < 0 || eventId <= 0 || event.optLong("owner_id", owner) != owner || event.optLong("user_id", owner) != owner) return false;
      if (event.has("binding_id")) {
        JSONObject binding = NativePush.binding(context);
        if (binding == null || !binding.optString("binding_id").equals(event.optString("binding_id"))) return false;
      }
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      boolean station = "station".equals(event.optString("kind"));
      boolean stationClear = "station_clear".equals(event.optString("kind"));
      JSONObject payload = event.optJSONObject("payload");
      String day = payload == null ? "" : payload.optString("date", "");
      // A read event cancels its own notification but leaves the shared station notification, and
      // counts as handled.
      if (event.optInt("is_read", 0) != 0) {
        if (!station) manager.cancel((int) eventId);
        return true;
      }
      JSONArray seen = new JSONArray(ApiClient.prefs(context).getString("notification_seen", "[]"));
      // An id already shown returns true without posting again.
      for (int index = 0; index < seen.length(); index++) if (seen.optLong(index) == eventId) return true;
      if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
      if (!manager.areNotificationsEnabled()) return false;
      // Station kinds keep the highest event id per day: if day D stored 40, event 38 for D
      // returns true unshown, while 41 is posted and stores 41. Without a payload date the day key
      // is "".
      boolean ordered = station || stationClear || "station_update".equals(event.optString("kind"));
      JSONObject sequences = new JSONObject(ApiClient.prefs(context).getString("station_sequences", "{}"));
      if (ordered && eventId <= sequences.optLong(day, 0)) return true;
      // A station update drops that day's alert and removes the station notification if it shows
      // the same day, then is posted as an ordinary notification.
      if ("station_update".equals(event.optString("kind"))) {
        StationAlerts.clearDay(context, day);
        if (day.equals(ApiClient.prefs(context).getString("station_notification_day", ""))) manager.cancel(900001);
      }
      ApiClient.channel(context);
      boolean urgent = "high".equals(event.optString("priority"));
      if (stationClear) {
        StationAlerts.clearDay(context, day);
        if (day.equals(ApiClient.prefs(context).getString("station_notification_day", ""))) manager.cancel(900001);
      }
      Intent open = new Intent(context, MainActivity.class)
        .putExtra("tab", station ? "schedule" : "requests")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Using the event id as request code gives each event its own PendingIntent, so
      // FLAG_UPDATE_CURRENT does not overwrite another event's.
      PendingIntent target = PendingIntent.getActivity(context, (int) eventId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder = new Notification.Builder(context, urgent ? "organizer_station_v1" : "mivafen_changes")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(event.getString("title"))
        .setContentText(event.getString("message"))
        .setStyle(new Notification.BigTextStyle().bigText(event.getString("message")))
        .setContentIntent(target)
        .setAutoCancel(!station)
        .setOnlyAlertOnce(!station);
      if (urgent) builder.setCategory(Notification.CATEGORY_REMINDER);
      if (station) {
        PendingIntent dismiss = StationAlerts.dismissIntent(context, eventId);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
          .setDeleteIntent(dismiss)
          .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Chiudi avviso", dismiss).build());
        RemoteViews card = new RemoteViews(context.getPackageName(), R.layout.station_notification);
        card.setTextViewText(R.id.station_title, event.getString("title"));
        card.setTextViewText(R.id.station_details, payload == null ? "" : payload.optString("label") + " · " + payload.optString("time_label"));
        builder.setCustomBigContentView(card)
          .setCustomHeadsUpContentView(card)
          .setStyle(new Notification.DecoratedCustomViewStyle());
        PendingIntent fullScreen = StationAlerts.prepare(context, event);
        if (fullScreen != null) builder.setFullScreenIntent(fullScreen, true);
      }
      // All station events share id 900001, so a new one replaces the previous; others use the
      // event id cast to int.
      manager.notify(station ? 900001 : (int) eventId, builder.build());
      JSONArray updated = new JSONArray();
      // Keeps the last 199 ids plus the new one: with 200 stored, indexes 1 to 199 are copied,
      // then the new id makes 200.
      for (int index = Math.max(0, seen.length() - 199); index < seen.length(); index++) updated.put(seen.get(index));
      updated.put(eventId);
      SharedPreferences.Editor editor = ApiClient.prefs(context).edit().putString("notification_seen", updated.toString());
      if (ordered) {
        sequences.put(day, eventId);
        editor.putString("station_sequences", sequences.toString());
      }
      if (station) editor.putString("station_notification_day", day).putLong("station_notification_event", eventId);
      // commit writes synchronously, so the next call sees the new ids.
      editor.commit();
      return true;
    } catch (Exception error) {
      return false;
    }
  }
}
