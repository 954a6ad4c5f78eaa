/*
 * Pure rules for station alerts: keeps needs every flag, kind "station", a positive owner equal to
 * the event's, a positive id and a non-empty equal binding; allows adds expiry; matches compares
 * positive ids.
 */
package it.mivafen.mobile;

final class StationAlertPolicy {
    static boolean allows(boolean enabled, boolean permitted, String kind, long notificationOwner, long eventOwner, long id, String binding, String eventBinding, long expiresAt, long now) {
        // accepted is passed as true here, because this check runs before the event is marked
        // accepted.
        return keeps(true, enabled, permitted, kind, notificationOwner, eventOwner, id, binding, eventBinding) && expiresAt > now;
    }
    static boolean keeps(boolean accepted, boolean enabled, boolean permitted, String kind, long notificationOwner, long eventOwner, long id, String binding, String eventBinding) {
        return accepted && enabled && permitted && "station".equals(kind) && notificationOwner > 0 && notificationOwner == eventOwner && id > 0 && binding != null && !binding.isEmpty() && binding.equals(eventBinding);
    }
    static boolean matches(long eventId, long currentId) { return eventId > 0 && eventId == currentId; }
}
