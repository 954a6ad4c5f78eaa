/*
 * Validates personal reminder input and turns a local date, time and lead into epoch times in the
 * Rome zone. It also decides whether a binding belongs to the current user and server, accepts
 * only a few sound values, and builds SHA-256 hex digests from newline-joined fields. Invalid
 * input throws IllegalArgumentException with a message for the user.
 */
package it.mivafen.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

public final class PersonalReminderPolicy {
  public static final ZoneId ZONE = ZoneId.of("Europe/Rome");
  /**
   * 10080 minutes is seven days.
   */
  public static final int MAX_LEAD_MINUTES = 10080;

  public static final class Plan {
    public final long appointmentAt;
    public final long notifyAt;

    Plan(long appointmentAt, long notifyAt) {
      this.appointmentAt = appointmentAt;
      this.notifyAt = notifyAt;
    }
  }

  private PersonalReminderPolicy() {}

  public static Plan plan(String date, String time, int leadMinutes) {
    // Year 0000 is rejected before parsing.
    if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || date.startsWith("0000")
      || time == null || !time.matches("[0-9]{2}:[0-9]{2}")) {
      throw new IllegalArgumentException("Scegli un orario valido per il promemoria.");
    }
    if (leadMinutes < 0 || leadMinutes > MAX_LEAD_MINUTES) {
      throw new IllegalArgumentException("L’anticipo può essere compreso tra zero e sette giorni.");
    }
    final LocalDateTime local;
    try {
      // Out-of-range parts such as month 13 or 25:00 throw here and are rethrown with a user
      // message.
      local = LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time));
    } catch (Exception invalid) {
      throw new IllegalArgumentException("Data o orario del promemoria non validi.");
    }
    // An empty list means the time falls in a clock-forward gap; when two offsets are valid, the
    // first listed one is used.
    List<ZoneOffset> offsets = ZONE.getRules().getValidOffsets(local);
    if (offsets.isEmpty()) {
      throw new IllegalArgumentException("Questo orario non esiste per il cambio dell’ora. Scegli un altro orario.");
    }
    long appointment = local.toInstant(offsets.get(0)).toEpochMilli();
    // Example: time 09:30 with lead 15 gives notifyAt 900000 ms before appointmentAt; the long
    // literal keeps the product in long arithmetic.
    return new Plan(appointment, appointment - leadMinutes * 60_000L);
  }

  public static void future(Plan plan, long nowMillis) {
    // A notify time equal to now is also rejected.
    if (plan.notifyAt <= nowMillis) {
      throw new IllegalArgumentException("L’avviso risulterebbe già passato. Riduci l’anticipo o scegli un orario futuro.");
    }
  }

  public static boolean owner(String currentServer, long currentUserId,
                              String boundServer, long boundUserId, boolean active) {
    // Requires an active binding and a positive user id equal to the bound one; the servers must
    // then match after UpdatePolicy.server, and any exception counts as no match.
    if (!active || currentUserId <= 0 || currentUserId != boundUserId) return false;
    try {
      return UpdatePolicy.server(currentServer).equals(UpdatePolicy.server(boundServer));
    } catch (Exception invalidServer) {
      return false;
    }
  }

  public static boolean sound(String value) {
    // Besides the two keywords, only internal audio media URIs with a 1 to 12 digit id pass; null
    // fails.
    return "default".equals(value) || "silent".equals(value)
      || (value != null && value.matches("content://media/internal/audio/media/[0-9]{1,12}"));
  }

  public static String digest(String value) {
    try {
      return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  public static String key(String server, String token) {
    // The newline separator keeps "ab"+"c" and "a"+"bc" from producing the same input.
    return digest(server + "\n" + token);
  }

  public static String fingerprint(String server, String token, String appointmentId,
                                   String occurrence, int leadMinutes, String title) {
    return digest(server + "\n" + token + "\n" + appointmentId + "\n" + occurrence + "\n"
      + leadMinutes + "\n" + title);
  }
}
