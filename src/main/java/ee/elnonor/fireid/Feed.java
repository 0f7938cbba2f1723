/*
 * Validates a downloaded app catalog, picks the action offered for each app and checks a fetched
 * package against its catalog entry. parse rejects the whole text with a bare IOException if any
 * single entry breaks a rule, so callers get either every app or none. hash yields the lowercase
 * hex form that parse requires for sha256 and that verify compares against.
 */
package ee.elnonor.fireid;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Feed {
  static final String BASE = "https://vendor.example/";

  /**
   * Masking with 255 formats each byte as two lowercase hex digits, so a SHA-256 digest always
   * gives 64 characters.
   */
  static String hash(byte[] data) throws Exception {
    StringBuilder b = new StringBuilder();
    for (byte c : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format(Locale.ROOT, "%02x", c & 255));
    return b.toString();
  }

  static JSONArray parse(String text, long older) throws Exception {
    JSONObject o = new JSONObject(text);
    // Rejects any schema other than 1 and any revision below the one already held, so an older
    // catalog cannot replace a newer one; with older 0, revision must still be at least 1.
    if (o.getInt("schema") != 1 || o.getLong("revision") < Math.max(1, older)) throw new IOException();
    JSONArray apps = o.getJSONArray("apps"); if (apps.length() > 100) throw new IOException();
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < apps.length(); i++) {
      JSONObject a = apps.getJSONObject(i);
      String pkg = a.getString("package");
      // seen.add returns false on a repeated package, so duplicate entries fail.
      if (!pkg.matches("ee[.]firewheel[.][a-z][a-z0-9_]{0,62}") || !seen.add(pkg) || a.getString("name").trim().isEmpty()) throw new IOException();
      // Each of the three localized labels must be present and not blank.
      for (String l : new String[]{"et","ru","en"}) if (a.getString(l).trim().isEmpty()) throw new IOException();
      String s = a.getString("status");
      // Apps still in development must not offer a download
      if (s.equals("development")) { if (a.has("url")) throw new IOException(); continue; }
      if (!s.equals("beta") && !s.equals("available")) throw new IOException();
      String u = a.getString("url");
      // The url must sit under BASE and name either one .apk file with no slash or the single
      // driver service path; bytes is capped at 64 MiB.
      if (!u.startsWith(BASE) || !u.substring(BASE.length()).matches("[a-zA-Z0-9_-][a-zA-Z0-9_.-]*[.]apk|service[.]php[?]app=Driver")
          || !a.getString("sha256").matches("[a-f0-9]{64}") || a.getLong("bytes") < 1 || a.getLong("bytes") > 67108864 || a.getLong("code") < 1 || a.getInt("minSdk") < 1 || a.getString("version").isEmpty()) throw new IOException();
    }
    return apps;
  }

  /**
   * Order matters: with installed 5, offered 5 and sdk below min the result is still "open"; with
   * installed 0, offered 5, sdk 28 and min 26 it is "download".
   */
  static String action(long installed, long offered, int sdk, int min) {
    return installed >= offered ? "open" : sdk < min ? "unsupported" : installed == 0 ? "download" : "update";
  }

  static void verify(JSONObject a, long bytes, String sha, String pkg, long code, String cert) throws Exception {
    // Every field of the fetched package must equal the catalog entry, and cert must equal the
    // fixed digest constant.
    if (a.getLong("bytes") != bytes || !a.getString("sha256").equals(sha) || !a.getString("package").equals(pkg) || a.getLong("code") != code || !"a0da884cf1443b740b11012ef70ffb86ca0b78955244234bba0a55848469964d".equals(cert)) throw new IOException();
  }
}
