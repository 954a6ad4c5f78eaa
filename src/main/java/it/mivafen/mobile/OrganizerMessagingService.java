/*
 * Forwards new tokens to the server and shows incoming data messages. An event must match the
 * stored binding and owner, not be expired, and be accepted by NotificationPresenter before a
 * receipt is sent.
 */
package it.mivafen.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class OrganizerMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    NativePush.refresh(this, token);
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    try {
      String encoded = message.getData().get("organizer_event");
      // Messages over 12000 characters are ignored unparsed.
      if (encoded == null || encoded.length() > 12000) return;
      JSONObject event = new JSONObject(encoded);
      JSONObject binding = NativePush.binding(this);
      // The defaults -1 and -2 differ, so a binding or event missing owner_id never matches.
      if (binding != null
        && binding.optString("binding_id").equals(event.optString("binding_id"))
        && binding.optLong("owner_id", -1) == event.optLong("owner_id", -2)
        && event.optLong("expires_at", 0) * 1000 > System.currentTimeMillis()
        && NotificationPresenter.present(this, event)) {
        NativePush.receipt(this, binding, event.optLong("id"));
      }
    } catch (Exception ignored) {}
  }
}
