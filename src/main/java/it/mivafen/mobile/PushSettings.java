/*
 * Builds and manages a settings dialog for notifications. It shows a status line from the
 * push_status preference, a switch for the full-screen lock-screen station alert, and a button to
 * Android's full-screen-intent permission page. While the dialog is open it listens to the shared
 * preferences and refreshes its labels on any change. Dismissing it unregisters the listener and
 * clears dialog, so the next show builds it again.
 */
package it.mivafen.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class PushSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Activity activity;
    /**
     * Supplied by the caller and run by the positive button; the dialog stays open afterwards.
     */
    private final Runnable enable;
    private AlertDialog dialog;
    private TextView status, screenStatus;
    private Button permission;

    PushSettings(Activity activity, Runnable enable) {
        this.activity = activity;
        this.enable = enable;
    }

    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    void show() {
        // A dialog that is already visible is refreshed rather than stacked with a second one.
        if (dialog != null && dialog.isShowing()) { refresh(); return; }
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(8), dp(24), dp(8));
        status = new TextView(activity);
        status.setTextSize(16);
        status.setTextColor(Color.rgb(39, 61, 91));
        panel.addView(status);

        Switch fullscreen = new Switch(activity);
        fullscreen.setText("Avviso grande a schermo bloccato");
        fullscreen.setTextSize(16);
        fullscreen.setPadding(0, dp(22), 0, dp(12));
        // The initial state is set before the change listener is attached, so it does not write
        // the preference back.
        fullscreen.setChecked(StationAlerts.enabled(activity));
        panel.addView(fullscreen, new LinearLayout.LayoutParams(-1, -2));

        TextView description = new TextView(activity);
        description.setText("Mostra la postazione al centro del display e accende lo schermo. L’avviso resta fino a quando scegli Chiudi avviso. Il telefono resta bloccato.");
        description.setTextSize(14);
        panel.addView(description);

        screenStatus = new TextView(activity);
        screenStatus.setTextSize(14);
        screenStatus.setPadding(0, dp(12), 0, dp(8));
        panel.addView(screenStatus);

        permission = new Button(activity);
        permission.setText("Autorizza avvisi a schermo intero");
        permission.setAllCaps(false);
        permission.setOnClickListener(v -> {
            // The full-screen-intent settings action exists only from API 34; if starting it
            // fails, the app details page opens instead.
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            }
        });
        panel.addView(permission, new LinearLayout.LayoutParams(-1, -2));

        fullscreen.setOnCheckedChangeListener((button, checked) -> {
            // Synchronous commits; switching off also removes the stored station_alert_event, and
            // the preference change triggers a refresh through the listener too.
            ApiClient.prefs(activity).edit().putBoolean("station_full_screen_enabled", checked).commit();
            if (!checked) ApiClient.prefs(activity).edit().remove("station_alert_event").commit();
            refresh();
        });

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Notifiche Organizer")
            .setView(scroll)
            .setPositiveButton("Attiva / verifica", null)
            .setNeutralButton("Impostazioni Android", (d, w) ->
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
            .setNegativeButton("Chiudi", null)
            .create();
        dialog.setOnShowListener(d -> {
            // Replacing the button's click listener keeps the dialog open after enable runs, so
            // the status can update in place.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> enable.run());
            refresh();
        });
        dialog.setOnDismissListener(d -> {
            ApiClient.prefs(activity).unregisterOnSharedPreferenceChangeListener(this);
            dialog = null;
        });
        // Registered only while the dialog exists and removed again in the dismiss listener.
        ApiClient.prefs(activity).registerOnSharedPreferenceChangeListener(this);
        dialog.show();
    }

    void refresh() {
        // Does nothing unless the dialog is showing, because status, screenStatus and permission
        // are created in show.
        if (dialog == null || !dialog.isShowing()) return;
        status.setText(ApiClient.prefs(activity).getString("push_status", "Premi Attiva / verifica per collegare le notifiche."));
        boolean enabled = StationAlerts.enabled(activity);
        boolean allowed = StationAlerts.permitted(activity);
        screenStatus.setText(!enabled ? "Avviso grande disattivato."
            : allowed ? "Avviso grande autorizzato su questo telefono."
                : "Consenti gli avvisi a schermo intero nelle impostazioni Android.");
        // The permission button is visible only when the alert is on, the device is API 34 or
        // newer, and the permission is missing.
        permission.setVisibility(enabled && Build.VERSION.SDK_INT >= 34 && !allowed ? View.VISIBLE : View.GONE);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any key triggers a refresh, posted to the UI thread because it touches views.
        activity.runOnUiThread(this::refresh);
    }

    void close() {
        if (dialog != null) dialog.dismiss();
    }
}
