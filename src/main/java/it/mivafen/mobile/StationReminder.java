/*
 * Runs ApiClient.poll with true on a background thread, holding the broadcast open through goAsync
 * until the poll returns or throws.
 */
package it.mivafen.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StationReminder extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(() -> {
            try { ApiClient.poll(context.getApplicationContext(), true); }
            finally { pending.finish(); }
        }, "organizer-station").start();
    }
}
