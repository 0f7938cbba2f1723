/*
 * Pairs this device with a server account and then carries its signed request and reply traffic.
 * Owner, device id and the server's RSA key live in the "fireid2" preferences, and the device's EC
 * signing key lives in the Android keystore under ALIAS. pair or restore must succeed before
 * query, poll, config or reply are useful, since these read the stored owner, device and key. poll
 * verifies each server request against the stored RSA key, and reply or config sign their answers
 * with a Signature from signer. Each exchange is one JSON POST over HTTPS.
 */
package ee.elnonor.fireid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Link {
  static final String ALIAS = "FireID2", END = "https://api.vendor.example/fireid.php";
  final SharedPreferences prefs;
  /**
   * Private mode, so only this app reads these preferences.
   */
  Link(Context c) { prefs = c.getSharedPreferences("fireid2", Context.MODE_PRIVATE); }
  String get(String name) { return prefs.getString(name, ""); }
  /**
   * Only pair and restore write a non-empty device id.
   */
  boolean paired() { return !get("device").isEmpty(); }
  static String base64(byte[] a) { return Base64.encodeToString(a, Base64.NO_WRAP); }
  static byte[] fromBase64(String s) { return Base64.decode(s, Base64.NO_WRAP); }
  /**
   * Adding 256 forces three hex digits so the leading zero survives: byte 0x0a gives 266, "10a",
   * then "0a".
   */
  static String hex(byte[] ds) {
    StringBuilder b = new StringBuilder(); for (byte d : ds) b.append(Integer.toHexString((d & 255) + 256).substring(1)); return b.toString();
  }
  static String hash(String s) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
  }
  /**
   * Also used purely as a format check: an unparsable key throws before anything is stored.
   */
  static PublicKey rsa(String s) throws Exception {
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromBase64(s)));
  }
  // Reads the whole stream as UTF-8, failing once more than max bytes arrive
  static String read(InputStream input, int max) throws Exception {
    try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // The limit is checked before writing, so with max 4096 a stream of 4097 bytes fails and the
      // buffer never passes max.
      byte[] b = new byte[4096]; for (int n; (n = in.read(b)) != -1; ) { if (out.size() + n > max) throw new IOException(); out.write(b, 0, n); }
      return out.toString("UTF-8");
    }
  }

  static JSONObject send(JSONObject request) throws Exception {
    // Ops starting with "cab_" go to the account endpoint; every other op goes to END.
    HttpsURLConnection c = (HttpsURLConnection) new URL(request.optString("op").startsWith("cab_") ? "https://api.vendor.example/account.php" : END).openConnection();
    try {
      // Redirects are not followed, so a 3xx reply fails the 200 check below.
      c.setConnectTimeout(7000); c.setReadTimeout(9000); c.setUseCaches(false); c.setInstanceFollowRedirects(false);
      c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
      // Turns the escaped "\/" that org.json output can contain back into a plain slash; both mean
      // the same JSON string.
      byte[] data = request.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
      c.setFixedLengthStreamingMode(data.length); try (OutputStream out = c.getOutputStream()) { out.write(data); }
      int code = c.getResponseCode(); if (code != 200) throw new IOException("HTTP " + code);
      // Responses longer than 16384 bytes are rejected.
      return new JSONObject(read(c.getInputStream(), 16384));
    } finally { c.disconnect(); }
  }

  static KeyStore store() throws Exception { KeyStore s = KeyStore.getInstance("AndroidKeyStore"); s.load(null); return s; }

  synchronized void pair(InputStream input) throws Exception {
    // Refuses to pair twice; restore has no such check.
    if (paired()) throw new IOException();
    // The pairing code itself may be at most 4096 bytes.
    JSONObject code = new JSONObject(read(input, 4096));
    String owner = code.getString("owner"), server = code.getString("public"), activation = code.getString("secret");
    if (!owner.matches("[0-9a-f]{24}") || !activation.matches("[0-9a-f]{64}")) throw new IOException();
    // The server key is parsed and the local key prepared before any network call.
    rsa(server); String local = prepare(); String token = TokenVault.read(prefs, false, TokenVault::loadKey);
    String device = send(new JSONObject().put("op", "pair").put("owner", owner).put("public", local).put("token", token).put("secret", activation)).getString("device");
    // The device id must be derived from our own public key
    if (!hash(local).substring(0, 24).equals(device)) throw new SecurityException();
    // commit is synchronous, so a failed write surfaces as an exception; all three values are
    // written in one edit.
    if (!prefs.edit().putString("owner", owner).putString("pub", server).putString("device", device).commit()) throw new IOException();
  }

  // Creates the user-authenticated signing key if missing and returns its encoded public key
  String prepare() throws Exception {
    // The key is generated only once; later calls reuse it.
    if (!store().containsAlias(ALIAS)) {
      KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(true);
      // On API 30 and later a timeout of 0 requires authentication for each use; older versions
      // allow use for 15 seconds after unlocking.
      if (Build.VERSION.SDK_INT >= 30) b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
      else b.setUserAuthenticationValidityDurationSeconds(15);
      gen.initialize(b.build()); gen.generateKeyPair();
    }
    String key = base64(store().getCertificate(ALIAS).getPublicKey().getEncoded());
    // Called with true here, unlike the other reads; its result is discarded.
    TokenVault.read(prefs, true, TokenVault::loadKey);
    return key;
  }

  void meta(JSONObject response) throws Exception {
    // Once expires is present, remind and configured must be too, or getLong or getBoolean throws;
    // apply writes asynchronously.
    if (!response.has("expires")) return;
    prefs.edit().putLong("expires", response.getLong("expires"))
        .putLong("remind", response.getLong("remind"))
        .putBoolean("configured", response.getBoolean("configured")).apply();
  }

  /**
   * Binds the key exactly as pair does, but takes owner and server key from the response and also
   * stores its metadata.
   */
  synchronized void restore(String op, String proof) throws Exception {
    String local = prepare(); JSONObject request = new JSONObject().put("op", op).put("public", local).put("token", TokenVault.read(prefs, false, TokenVault::loadKey));
    JSONObject response = send(request.put("proof", proof)); String device = response.getString("device");
    String server = response.getString("public"), owner = response.getString("owner");
    rsa(server); if (!hash(local).substring(0, 24).equals(device) || !owner.matches("[0-9a-f]{24}")) throw new SecurityException();
    if (!prefs.edit().putString("owner", owner).putString("pub", server).putString("device", device).commit()) throw new IOException();
    meta(response);
  }

  void config(String action, String proof, Signature signer) throws Exception {
    // The fresh nonce is signed into the config message, so each signature fits only one
    // challenge; signer must already be initialized and authorized.
    JSONObject challenge = send(query("challenge"));
    String nonce = challenge.getString("nonce");
    signer.update(("FireID3|" + get("owner") + "|" + get("device") + "|" + action + "|" + nonce + "|" + proof).getBytes(StandardCharsets.UTF_8));
    meta(send(query("config").put("nonce", nonce).put("proof", proof).put("action", action).put("sig", base64(signer.sign()))));
  }

  JSONObject query(String op) throws Exception {
    // The token is read again on every query.
    return new JSONObject().put("owner", get("owner")).put("op", op).put("device", get("device")).put("token", TokenVault.read(prefs, false, TokenVault::loadKey));
  }

  JSONObject poll() throws Exception {
    // Metadata is stored before any check below can throw.
    JSONObject response = send(query("poll")); JSONObject wrapper = response.optJSONObject("request"); meta(response);
    if (wrapper == null) {
      JSONObject cabinet = send(query("cab_poll"));
      String id = cabinet.optString("id", ""); int ttl = cabinet.optInt("ttl", 0);
      // Example: ttl 60 gives a deadline 60000 ms ahead on the monotonic clock; a malformed id or
      // ttl outside 1 to 120 returns null.
      return id.matches("[0-9a-f]{32}") && ttl > 0 && ttl <= 120 ? new JSONObject().put("action", "cabinet").put("id", id).put("deadline", SystemClock.elapsedRealtime() + ttl * 1000L) : null;
    }
    String body = wrapper.getString("body");
    // The signature covers the base64 body exactly as received, before decoding.
    Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(rsa(get("pub")));
    verifier.update(("FireID2|" + get("owner") + "|request|" + body).getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(fromBase64(wrapper.getString("sig")))) throw new SecurityException();
    JSONObject request = new JSONObject(new String(fromBase64(body), StandardCharsets.UTF_8));
    long now = System.currentTimeMillis() / 1000;
    // Example: exp 1000, ts 950 and server time 990 give min(1000, 1070) minus 990, so 10 seconds
    // remain.
    long ttl = Math.min(wrapper.getLong("exp"), request.getLong("ts") + 120) - response.getLong("time");
    if (ttl <= 0 || ttl > 120 || !request.getString("device").equals(get("device")) ||
        !request.getString("id").matches("[a-f0-9]{32}") || !request.getString("action").matches("check|txt") ||
        Math.abs(now - request.getLong("ts")) > 180) throw new SecurityException();
    boolean remote = request.has("input");
    if (remote) {
      // Remote input is allowed only for "txt"; enc holds the field key that encrypt later uses.
      if (!request.getString("action").equals("txt") || !request.getString("input").matches("match|digits|text|private")) throw new SecurityException();
      request.put("enc", request.getString("fieldKey"));
    }
    // body is kept so reply can sign it; ttl is a long, so the millisecond product cannot overflow
    // int.
    return request.put("body", body).put("deadline", SystemClock.elapsedRealtime() + ttl * 1000);
  }

  static Signature signer() throws Exception {
    Signature signer = Signature.getInstance("SHA256withECDSA");
    // The keystore key requires user authentication, so sign succeeds only after the user
    // authorizes this signer.
    signer.initSign((PrivateKey) store().getKey(ALIAS, null)); return signer;
  }

  // Hybrid encryption: AES-GCM for the value, the AES key wrapped with the request's RSA key
  static String encrypt(JSONObject request, String value) throws Exception {
    // Both arrays are zeroed in finally, even when encryption fails.
    byte[] key = new byte[32], bytes = value.getBytes(StandardCharsets.UTF_8);
    try {
      // The UTF-8 form of the value may be at most 512 KiB.
      if (bytes.length > 512 * 1024) throw new IOException();
      new SecureRandom().nextBytes(key);
      Cipher aes = Cipher.getInstance("AES/GCM/NoPadding"); aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
      // The request id is authenticated data, so the ciphertext only decrypts for that same id.
      aes.updateAAD(request.getString("id").getBytes(StandardCharsets.UTF_8));
      Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
      // OAEP uses SHA-256 with MGF1 over SHA-1, set explicitly so the receiver must use this exact
      // pair.
      rsa.init(Cipher.ENCRYPT_MODE, rsa(request.getString("enc")), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
      // Output is wrapped key, IV and ciphertext in base64, joined by dots; GCM appends its tag to
      // the ciphertext.
      return base64(rsa.doFinal(key)) + "." + base64(aes.getIV()) + "." + base64(aes.doFinal(bytes));
    } finally { Arrays.fill(key, (byte) 0); Arrays.fill(bytes, (byte) 0); }
  }

  void reply(JSONObject request, String decision, String payload, Signature signer) throws Exception {
    if ("cabinet".equals(request.optString("action"))) {
      String id = request.getString("id");
      // An allow must carry exactly six digits; other decisions pass any payload.
      if (decision.equals("allow") && !payload.matches("[0-9]{6}")) throw new SecurityException();
      signer.update(("Vendor-Cabinet-v1|api.vendor.example|" + id + "|" + get("device") + "|" + decision + "|" + payload).getBytes(StandardCharsets.UTF_8));
      send(query("cab_reply").put("id", id).put("decision", decision).put("digits", payload).put("sig", base64(signer.sign()))); return;
    }
    // Only the SHA-256 hex of the payload is signed, while the payload itself is sent alongside.
    signer.update(("FireID2|" + get("owner") + "|" + request.getString("body") + "|" + decision + "|" + hash(payload)).getBytes(StandardCharsets.UTF_8));
    send(query("reply").put("id", request.getString("id")).put("decision", decision).put("payload", payload).put("sig", base64(signer.sign())));
  }
}
