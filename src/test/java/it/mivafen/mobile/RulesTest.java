/*
 * Checks the accept-and-refuse rules of UpdatePolicy, PersonalReminderPolicy and
 * StationAlertPolicy by calling their static methods directly under plain JUnit, with no Android
 * runner or network. Refusals go through rejects, which demands an IllegalArgumentException with
 * an exact Italian message, so rewording a message in those classes breaks these tests. Accepted
 * results are checked with ordinary assertions.
 */
package it.mivafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.time.ZonedDateTime;

import org.junit.Test;

/** The pure rules the update, reminder and station jobs rest on. */
public class RulesTest {
  /**
   * Lets each case be a lambda that may throw checked exceptions, which Runnable would not allow.
   */
  interface Step { void run() throws Exception; }

  /**
   * Passes only when the step throws IllegalArgumentException with exactly this message. Any other
   * exception type escapes and fails the test. The AssertionError from fail is not an
   * IllegalArgumentException, so the catch cannot swallow it.
   */
  private static void rejects(String message, Step step) throws Exception {
    try {
      step.run();
      fail("accepted: " + message);
    } catch (IllegalArgumentException rejected) {
      assertEquals(message, rejected.getMessage());
    }
  }

  @Test public void updatePolicyRejectsBadServersMetadataDownloadsAndArchives() throws Exception {
    String address = "Indirizzo del servizio non valido.";
    // The same message is expected for user info in the address, a path and a query string.
    rejects(address, () -> UpdatePolicy.server("https://user@reminders.example"));
    rejects(address, () -> UpdatePolicy.server("https://reminders.example/app"));
    rejects(address, () -> UpdatePolicy.server("https://reminders.example/?next=1"));
    rejects("Per aggiornare è richiesto un servizio HTTPS.", () -> UpdatePolicy.server("http://reminders.example"));
    rejects("Per aggiornare è richiesto un servizio HTTPS.", () -> UpdatePolicy.server("http://172.32.0.1"));
    assertEquals("http://192.168.1.20:8080", UpdatePolicy.server("http://192.168.1.20:8080"));

    // SHA-256 of one byte gives 32 bytes, which hex turns into 64 lower-case characters.
    byte[] sha = MessageDigest.getInstance("SHA-256").digest(new byte[] {1});
    String hash = UpdatePolicy.hex(sha);
    String metadata = "Metadati di aggiornamento non validi.";
    // Each call differs from the same base in one argument: a two-part version, a second number
    // equal to the third, a second number one past Integer.MAX_VALUE, an upper-case hash, and a
    // size one byte over MAX_APK_BYTES.
    rejects(metadata, () -> UpdatePolicy.metadata("1.2", 12, 11, hash, 10));
    rejects(metadata, () -> UpdatePolicy.metadata("1.2.3", 11, 11, hash, 10));
    rejects(metadata, () -> UpdatePolicy.metadata("1.2.3", Integer.MAX_VALUE + 1L, 11, hash, 10));
    rejects(metadata, () -> UpdatePolicy.metadata("1.2.3", 12, 11, hash.toUpperCase(), 10));
    rejects(metadata, () -> UpdatePolicy.metadata("1.2.3", 12, 11, hash, UpdatePolicy.MAX_APK_BYTES + 1));

    String incomplete = "Il file scaricato è incompleto. Riprova l’aggiornamento.";
    // The cases are a size of 9 against 10, a digest other than the hash's own, and the right
    // digest against an upper-case hash. The message is the same for all three.
    rejects(incomplete, () -> UpdatePolicy.downloaded(hash, sha, 9, 10));
    rejects(incomplete, () -> UpdatePolicy.downloaded(hash, new byte[32], 10, 10));
    rejects(incomplete, () -> UpdatePolicy.downloaded(hash.toUpperCase(), sha, 10, 10));

    String unverified = "Il file non è un aggiornamento Organizer verificato.";
    byte[][] one = {{1}};
    // The cases vary the package name, the last number (12 in place of 11) and the count of signer
    // arrays. Even the call with matching names and a single signer is expected to be refused.
    rejects(unverified, () -> UpdatePolicy.archive("other.app", "it.mivafen.mobile", "1.2.3", "1.2.3", 12, 12, 11, one));
    rejects(unverified, () -> UpdatePolicy.archive("it.mivafen.mobile", "it.mivafen.mobile", "1.2.3", "1.2.3", 12, 12, 12, one));
    rejects(unverified, () -> UpdatePolicy.archive("it.mivafen.mobile", "it.mivafen.mobile", "1.2.3", "1.2.3", 12, 12, 11, new byte[][] {{1}, {2}}));
    rejects(unverified, () -> UpdatePolicy.archive("it.mivafen.mobile", "it.mivafen.mobile", "1.2.3", "1.2.3", 12, 12, 11, one));
    // Each byte becomes two lower-case digits, so 0 gives "00" and -1 gives "ff".
    assertEquals("00ff", UpdatePolicy.hex(new byte[] {0, -1}));
  }

  @Test public void reminderPlansFollowRomeTimeAndRejectBadInput() throws Exception {
    PersonalReminderPolicy.Plan plan = PersonalReminderPolicy.plan("2026-07-01", "09:30", 15);
    // Rome is on summer time (+02:00) in July, so the instant is 07:30 UTC.
    assertEquals(ZonedDateTime.parse("2026-07-01T09:30+02:00[Europe/Rome]").toInstant().toEpochMilli(), plan.appointmentAt);
    // A lead of 15 minutes is 15 × 60,000 = 900,000 ms.
    assertEquals(plan.appointmentAt - 900_000L, plan.notifyAt);
    // 10080 minutes is exactly seven days, the largest lead accepted; 10081 is refused below.
    assertEquals(plan.appointmentAt - 10080 * 60_000L, PersonalReminderPolicy.plan("2026-07-01", "09:30", 10080).notifyAt);
    // In the autumn overlap the earlier offset, summer time, is used.
    assertEquals(ZonedDateTime.parse("2026-10-25T02:30+02:00").toInstant().toEpochMilli(), PersonalReminderPolicy.plan("2026-10-25", "02:30", 0).appointmentAt);

    String time = "Scegli un orario valido per il promemoria.";
    // Badly formed text gets this message: a one-digit month, year 0000, or a one-digit hour.
    rejects(time, () -> PersonalReminderPolicy.plan("2026-7-01", "09:30", 0));
    rejects(time, () -> PersonalReminderPolicy.plan("0000-01-01", "09:30", 0));
    rejects(time, () -> PersonalReminderPolicy.plan("2026-07-01", "9:30", 0));
    rejects("L’anticipo può essere compreso tra zero e sette giorni.", () -> PersonalReminderPolicy.plan("2026-07-01", "09:30", -1));
    rejects("L’anticipo può essere compreso tra zero e sette giorni.", () -> PersonalReminderPolicy.plan("2026-07-01", "09:30", 10081));
    // Well-formed but impossible values, month 13 or hour 25, get a different message from badly
    // formed ones.
    rejects("Data o orario del promemoria non validi.", () -> PersonalReminderPolicy.plan("2026-13-01", "09:30", 0));
    rejects("Data o orario del promemoria non validi.", () -> PersonalReminderPolicy.plan("2026-07-01", "25:00", 0));
    // On 2026-03-29, the last Sunday of March, Rome's clocks jump from 02:00 to 03:00, so 02:30
    // falls in the gap.
    rejects("Questo orario non esiste per il cambio dell’ora. Scegli un altro orario.", () -> PersonalReminderPolicy.plan("2026-03-29", "02:30", 0));
    // The check is strict: a notice due exactly at the given time is refused, and one millisecond
    // earlier passes.
    rejects("L’avviso risulterebbe già passato. Riduci l’anticipo o scegli un orario futuro.", () -> PersonalReminderPolicy.future(plan, plan.notifyAt));
    PersonalReminderPolicy.future(plan, plan.notifyAt - 1);
  }

  @Test public void reminderOwnershipSoundsAndKeys() {
    String server = "https://reminders.example";
    // A trailing slash on the server is ignored. The cases below turn false on a false flag, a
    // zero id, differing ids, a different server or an address that does not parse.
    assertTrue(PersonalReminderPolicy.owner(server + "/", 7, server, 7, true));
    assertFalse(PersonalReminderPolicy.owner(server, 7, server, 7, false));
    assertFalse(PersonalReminderPolicy.owner(server, 0, server, 0, true));
    assertFalse(PersonalReminderPolicy.owner(server, 7, server, 8, true));
    assertFalse(PersonalReminderPolicy.owner(server, 7, "https://other.example", 7, true));
    assertFalse(PersonalReminderPolicy.owner(server, 7, "not a server", 7, true));

    // Only the two keywords and internal media URIs with a short numeric id are expected to pass.
    // Null, external media and a 13-digit id are refused.
    assertTrue(PersonalReminderPolicy.sound("default") && PersonalReminderPolicy.sound("silent"));
    assertTrue(PersonalReminderPolicy.sound("content://media/internal/audio/media/42"));
    assertFalse(PersonalReminderPolicy.sound(null));
    assertFalse(PersonalReminderPolicy.sound("content://media/external/audio/media/42"));
    assertFalse(PersonalReminderPolicy.sound("content://media/internal/audio/media/1234567890123"));

    // The parts are kept apart, so "ab"+"c" and "a"+"bc" give different keys.
    assertNotEquals(PersonalReminderPolicy.key("ab", "c"), PersonalReminderPolicy.key("a", "bc"));
    // Changing only the lead from 15 to 10 minutes must change the fingerprint.
    assertNotEquals(PersonalReminderPolicy.fingerprint(server, "t", "1", "2026-07-01", 15, "Dentista"),
      PersonalReminderPolicy.fingerprint(server, "t", "1", "2026-07-01", 10, "Dentista"));
  }

  @Test public void stationAlertsNeedEveryFlagTheOwnerTheBindingAndTime() {
    // With a limit of 1000 and a current time of 999 the alert is allowed; at 1000 it is not, so
    // the limit is exclusive.
    assertTrue(StationAlertPolicy.allows(true, true, "station", 7, 7, 40, "b", "b", 1000, 999));
    assertFalse(StationAlertPolicy.allows(true, true, "station", 7, 7, 40, "b", "b", 1000, 1000));
    assertFalse(StationAlertPolicy.allows(false, true, "station", 7, 7, 40, "b", "b", 1000, 999));
    assertFalse(StationAlertPolicy.allows(true, false, "station", 7, 7, 40, "b", "b", 1000, 999));
    // Each case breaks one condition of keeps: a flag, the kind "request", a zero owner, differing
    // owners, a zero id, an empty binding or differing bindings.
    assertFalse(StationAlertPolicy.keeps(false, true, true, "station", 7, 7, 40, "b", "b"));
    assertFalse(StationAlertPolicy.keeps(true, true, true, "request", 7, 7, 40, "b", "b"));
    assertFalse(StationAlertPolicy.keeps(true, true, true, "station", 0, 0, 40, "b", "b"));
    assertFalse(StationAlertPolicy.keeps(true, true, true, "station", 7, 8, 40, "b", "b"));
    assertFalse(StationAlertPolicy.keeps(true, true, true, "station", 7, 7, 0, "b", "b"));
    assertFalse(StationAlertPolicy.keeps(true, true, true, "station", 7, 7, 40, "", ""));
    assertFalse(StationAlertPolicy.keeps(true, true, true, "station", 7, 7, 40, "b", "c"));
    // Matches only equal, non-zero values.
    assertTrue(StationAlertPolicy.matches(40, 40));
    assertFalse(StationAlertPolicy.matches(0, 0));
    assertFalse(StationAlertPolicy.matches(40, 41));
  }
}
