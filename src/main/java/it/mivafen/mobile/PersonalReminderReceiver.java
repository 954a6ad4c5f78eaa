/*
 * Handles reminder broadcasts on a background thread kept alive by goAsync. The reminder action
 * fires one reminder, and any other action restores the schedule. finish runs even if that work
 * throws.
 */
package it.mivafen.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PersonalReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    PendingResult result = goAsync();
    new Thread(() -> {
      try {
        if ("it.mivafen.mobile.PERSONAL_REMINDER".equals(intent.getAction())) {
          PersonalReminders.fire(context, intent);
        } else {
          PersonalReminders.restore(context);
        }
      } finally {
        result.finish();
      }
    }, "OrganizerPersonalReminder").start();
  }
}
