/*
 * Shows a lock-screen alert for the station event stored in preferences, and closes itself
 * whenever that event stops being valid or differs from the event id in the launching intent.
 * onCreate checks the intent id against StationAlerts.current, builds the view tree in code around
 * an inflated notification card, and registers as a preferences listener. refresh then fills the
 * title and details, and runs again on resume, on new intents and on relevant preference changes.
 * displayedId is shared by refresh and closeAlert, so closing dismisses the event on screen. Each
 * new event keeps the screen on for 25 seconds.
 */
package it.mivafen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class StationAlertActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView title, details;
    /**
     * Starts at 0, which no valid event can carry because the policy requires a positive id, so
     * the first refresh always fills the views.
     */
    private long displayedId;
    /**
     * Posted by refresh with a delay, so the screen can turn off again after the alert has been
     * visible for a while.
     */
    private final Runnable dim = () -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    /**
     * Scales the given value by the display density, e.g. 24 at density 2.0 gives 48.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        JSONObject event = StationAlerts.current(this);
        // A missing extra reads as 0, and matches rejects ids that are not positive, so a launch
        // without an id finishes at once.
        if (event == null || !StationAlertPolicy.matches(getIntent().getLongExtra("station_event_id", 0), event.optLong("id"))) { finish(); return; }
        // From API 27 the activity-level methods are used; older versions get the same effect
        // through window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int background = Color.rgb(242, 245, 250);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(background);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(24), dp(36), dp(24), dp(36));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View notification = getLayoutInflater().inflate(R.layout.station_notification, root, false);
        title = notification.findViewById(R.id.station_title); details = notification.findViewById(R.id.station_details);
        // Caps the card at 560 while leaving the 24-per-side padding, e.g. a 1080 px screen at
        // density 3 gives min(1080-144, 1680) = 936 px.
        int notificationWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(560));
        root.addView(notification, new LinearLayout.LayoutParams(notificationWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button close = new Button(this); close.setText("Chiudi avviso"); close.setTextColor(Color.WHITE); close.setAllCaps(false);
        close.setOnClickListener(view -> closeAlert());
        GradientDrawable button = new GradientDrawable(); button.setColor(Color.rgb(49, 92, 152)); button.setCornerRadius(dp(12)); close.setBackground(button);
        LinearLayout.LayoutParams closeParameters = new LinearLayout.LayoutParams(notificationWidth, dp(50)); closeParameters.topMargin = dp(16); root.addView(close, closeParameters);
        TextView locked = new TextView(this); locked.setText("Il telefono resta bloccato."); locked.setTextColor(Color.rgb(92, 110, 135)); locked.setTextSize(13); locked.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lockedParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lockedParameters.topMargin = dp(20); root.addView(locked, lockedParameters);
        // Registration and the first refresh come after title and details are assigned, because
        // refresh writes to both.
        setContentView(scroll); ApiClient.prefs(this).registerOnSharedPreferenceChangeListener(this); refresh(); handler.post(new RefreshTicker());
    }

    private void closeAlert() {
        // If no event was ever displayed, displayedId is still 0 and the activity only finishes
        // without dismissing anything.
        if (displayedId > 0) StationAlerts.dismiss(this, displayedId);
        finish();
    }

    private void refresh() {
        JSONObject event = StationAlerts.current(this);
        if (event == null || !StationAlertPolicy.matches(getIntent().getLongExtra("station_event_id", 0), event.optLong("id"))) { finish(); return; }
        // Returning for the same id avoids resetting the dim timer on every unrelated preference
        // change.
        if (event.optLong("id") == displayedId) return;
        displayedId = event.optLong("id");
        title.setText(event.optString("title"));
        JSONObject payload = event.optJSONObject("payload");
        String label = payload == null ? "" : payload.optString("label");
        String timeLabel = payload == null ? "" : payload.optString("time_label");
        String date = payload == null ? "" : payload.optString("date");
        // Example: label "A" with time label "B" gives the date, a newline, then "A · B"; an empty
        // time label drops the separator.
        details.setText(date + "\n" + label + (timeLabel.isEmpty() ? "" : " · " + timeLabel));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removing the earlier dim first means only the latest shown event's 25-second window
        // counts.
        handler.removeCallbacks(dim); handler.postDelayed(dim, 25000);
    }

    /**
     * The intent is built with single-top, so a repeat launch arrives here; a mismatched or
     * invalid event closes the alert instead of switching to it.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); JSONObject event = StationAlerts.current(this); if (event != null && StationAlertPolicy.matches(intent.getLongExtra("station_event_id", 0), event.optLong("id"))) refresh(); else finish(); }
    /**
     * title is null only if onCreate returned before building the views.
     */
    @Override protected void onResume() { super.onResume(); if (title != null) refresh(); }
    /**
     * These keys feed the validity check in StationAlerts, so a change may hide or replace the
     * event; refresh is posted to the main-thread handler.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) { if (StationAlerts.EVENT.equals(key) || StationAlerts.ENABLED.equals(key) || "notification_owner".equals(key) || "push_binding".equals(key)) handler.post(this::refresh); }
    @Override public void onBackPressed() { closeAlert(); }
    /**
     * Pending dim and posted refresh callbacks are dropped so none runs after destruction.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); ApiClient.prefs(this).unregisterOnSharedPreferenceChangeListener(this); super.onDestroy(); }

    // Refreshes the alert every second until the activity finishes.
    private class RefreshTicker implements Runnable {
        @Override public void run() { refresh(); if (!isFinishing()) handler.postDelayed(this, 1000); }
    }
}
