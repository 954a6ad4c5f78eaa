/*
 * Checks each step of an app update and throws IllegalArgumentException with a user-facing message
 * on failure. server reduces a service address to scheme and authority; metadata checks the
 * advertised version, hash and size; downloaded checks the fetched file's length and SHA-256;
 * archive checks the package name, version and the SHA-256 of its single signing certificate
 * against CERTIFICATE.
 */
package it.mivafen.mobile;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdatePolicy {
    public static final long MAX_APK_BYTES = 20L * 1024L * 1024L;
    public static final String CERTIFICATE = "9ac6e1dc541a55e205c3c47c05bead51169c6380731e80c3a79ac1356a1a7402";

    private UpdatePolicy() {}

    public static String server(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        boolean privateHost = host != null && (host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]")
            || host.matches("10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")
            || host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}")
            || host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\.\\d{1,3}\\.\\d{1,3}"));
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || (!uri.getPath().isEmpty() && !uri.getPath().equals("/")) || (uri.getPort() != -1 && (uri.getPort() <= 0 || uri.getPort() > 65535))) {
            throw new IllegalArgumentException("Indirizzo del servizio non valido.");
        }
        if (!("https".equals(uri.getScheme()) || ("http".equals(uri.getScheme()) && privateHost))) {
            throw new IllegalArgumentException("Per aggiornare è richiesto un servizio HTTPS.");
        }
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    public static void metadata(String versionName, long versionCode, long installedCode, String sha256, long fileBytes) {
        // versionCode must be newer than the installed one and fit in an int; the hash must be 64
        // lowercase hex characters.
        if (versionName == null || !versionName.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") || versionCode <= installedCode
                || versionCode > Integer.MAX_VALUE || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                || fileBytes <= 0 || fileBytes > MAX_APK_BYTES) {
            throw new IllegalArgumentException("Metadati di aggiornamento non validi.");
        }
    }

    public static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        // Masking with 255 prints bytes as unsigned, e.g. -1 becomes "ff".
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    public static void downloaded(String expectedSha256, byte[] actualSha256, long downloadedBytes, long expectedBytes) {
        // Both hashes are compared as lowercase hex with MessageDigest.isEqual, so the expected
        // hash must be lowercase, as metadata enforces.
        if (downloadedBytes != expectedBytes || expectedBytes <= 0 || expectedBytes > MAX_APK_BYTES || !MessageDigest.isEqual(
                expectedSha256.getBytes(StandardCharsets.US_ASCII),
                hex(actualSha256).getBytes(StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Il file scaricato è incompleto. Riprova l’aggiornamento.");
        }
    }

    public static void archive(String packageName, String expectedPackage, String versionName, String expectedVersion,
                               long versionCode, long expectedCode, long installedCode, byte[][] certificates) throws Exception {
        // Exactly one signing certificate is accepted, and its SHA-256 hex must equal CERTIFICATE.
        if (!packageName.equals(expectedPackage) || !versionName.equals(expectedVersion) || versionCode != expectedCode
                || expectedCode <= installedCode || certificates == null || certificates.length != 1
                || !CERTIFICATE.equals(hex(MessageDigest.getInstance("SHA-256").digest(certificates[0])))) {
            throw new IllegalArgumentException("Il file non è un aggiornamento Organizer verificato.");
        }
    }
}
