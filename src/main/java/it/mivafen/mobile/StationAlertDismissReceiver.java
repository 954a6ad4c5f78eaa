/*
 * Handles the dismiss broadcast built by StationAlerts.dismissIntent, passing its event id (0 if
 * absent) to StationAlerts.dismiss.
 */
package it.mivafen.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StationAlertDismissReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        StationAlerts.dismiss(context, intent.getLongExtra("station_event_id", 0));
    }
}
