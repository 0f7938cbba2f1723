/*
 * Stand-in for the FireID server https://api.vendor.example/fireid.php and its /account.php. It
 * makes pairing files for new owners (an AES-256 zip with one .txt, and its password), binds a
 * phone by pair or restore, takes a recovery code by a challenge signed with the phone's key, and
 * queues requests: check and txt ones signed with the owner's RSA key and fetched by poll,
 * cabinet ones fetched by cab_poll. Each reply's signature is checked, txt input is decrypted with
 * its field key, and the answers are printed and kept in answers.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

/**
 * Keeps every owner in memory, with last pointing at the one most recently paired or bound, and
 * synchronizes answer so an owner's nonce and requests change one call at a time. A pairing file's
 * secret works for one pair only. A challenge followed by a config with a signed recovery proof
 * marks the owner configured for 365 days, which restore needs. queue adds requests for last that
 * live 60 seconds. poll returns the first live non-cabinet request and cab_poll the first cabinet
 * one, each dropping expired ones it passes. A reply removes its request and logs the answer.
 */
public final class Vendor {
    static final class Owner {
        String id, secret, device = "", key = "", token = "", proof = "", nonce = "";
        KeyPair rsa; long expires, remind; boolean configured;
        /** request id: the request as queued, with its field key pair for txt input */
        final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
        final Map<String, KeyPair> fields = new ConcurrentHashMap<>();
    }
    static final Map<String, Owner> owners = new ConcurrentHashMap<>();
    static volatile Owner last;
    /** "id decision value" for each checked answer */
    public static final List<String> answers = new CopyOnWriteArrayList<>();

    static String base64(byte[] data) { return Base64.getEncoder().encodeToString(data); }
    static byte[] fromBase64(String text) { return Base64.getDecoder().decode(text); }
    static KeyPair rsa() throws Exception { KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA"); gen.initialize(2048); return gen.generateKeyPair(); }

    /** Writes a pairing file for a new owner and returns its password. */
    public static String pairing(File file) throws Exception {
        Owner o = new Owner(); o.id = Servers.random(12); o.secret = Servers.random(32); o.rsa = rsa();
        String password = Servers.random(8);
        ZipParameters entry = new ZipParameters();
        entry.setEncryptFiles(true); entry.setEncryptionMethod(EncryptionMethod.AES);
        entry.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256); entry.setFileNameInZip("fireid.txt");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), password.toCharArray())) {
            out.putNextEntry(entry);
            out.write(new JSONObject().put("owner", o.id).put("public", base64(o.rsa.getPublic().getEncoded())).put("secret", o.secret)
                    .toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        owners.put(o.id, o); last = o;
        return password;
    }

    /** Queues a request for the last paired owner: check, txt (with input match, digits, text or private) or cabinet. */
    public static String queue(String action, String input) throws Exception {
        Owner o = last; String id = Servers.random(16);
        long ts = System.currentTimeMillis() / 1000;
        JSONObject request = new JSONObject().put("id", id).put("device", o.device).put("action", action).put("ts", ts)
                .put("text", action + " from the stand-in server");
        if (!input.isEmpty()) {
            KeyPair field = rsa(); o.fields.put(id, field);
            request.put("input", input).put("fieldKey", base64(field.getPublic().getEncoded()));
        }
        String body = base64(request.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA"); signer.initSign(o.rsa.getPrivate());
        signer.update(("FireID2|" + o.id + "|request|" + body).getBytes(StandardCharsets.UTF_8));
        o.requests.put(id, request.put("body", body).put("sig", base64(signer.sign())).put("exp", ts + 60));
        return id;
    }

    static boolean verify(Owner o, String text, String sig) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(fromBase64(o.key)));
        Signature verifier = Signature.getInstance("SHA256withECDSA"); verifier.initVerify(key);
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(fromBase64(sig));
    }

    static JSONObject bind(Owner o, JSONObject q) throws Exception {
        o.key = q.getString("public"); o.token = q.getString("token");
        o.device = Servers.sha256(o.key).substring(0, 24); last = o;
        return new JSONObject().put("device", o.device);
    }

    static JSONObject meta(Owner o, JSONObject r) throws Exception {
        return r.put("expires", o.expires).put("remind", o.remind).put("configured", o.configured);
    }

    static synchronized JSONObject answer(String path, JSONObject q) throws Exception {
        String op = q.getString("op");
        long now = System.currentTimeMillis() / 1000;
        if (op.equals("pair")) {
            Owner o = owners.get(q.getString("owner"));
            if (o == null || o.secret.isEmpty() || !o.secret.equals(q.getString("secret"))) throw new Servers.Status(403);
            o.secret = "";
            return bind(o, q);
        }
        if (op.equals("restore")) {
            for (Owner o : owners.values())
                if (o.configured && o.expires > now && o.proof.equals(q.getString("proof")))
                    return meta(o, bind(o, q).put("owner", o.id).put("public", base64(o.rsa.getPublic().getEncoded())));
            throw new Servers.Status(403);
        }
        Owner o = owners.get(q.getString("owner"));
        if (o == null || o.device.isEmpty() || !o.device.equals(q.getString("device")) || !o.token.equals(q.getString("token")))
            throw new Servers.Status(403);
        JSONObject ok = new JSONObject().put("ok", true);
        if (op.equals("challenge")) return ok.put("nonce", o.nonce = Servers.random(16));
        if (op.equals("config")) {
            String nonce = o.nonce; o.nonce = "";
            if (nonce.isEmpty() || !nonce.equals(q.getString("nonce")) || !verify(o, "FireID3|" + o.id + "|" + o.device + "|"
                    + q.getString("action") + "|" + nonce + "|" + q.getString("proof"), q.getString("sig"))) throw new Servers.Status(403);
            if (q.getString("action").equals("recovery")) {
                o.proof = q.getString("proof"); o.configured = true; o.expires = now + 365 * 86400L; o.remind = now + 335 * 86400L;
            }
            return meta(o, ok);
        }
        if (op.equals("poll") || op.equals("cab_poll")) {
            boolean cabinet = op.equals("cab_poll");
            for (JSONObject r : o.requests.values()) {
                if (r.getLong("exp") <= now) o.requests.remove(r.getString("id"));
                else if (cabinet == r.getString("action").equals("cabinet"))
                    return cabinet ? ok.put("id", r.getString("id")).put("ttl", r.getLong("exp") - now)
                            : meta(o, ok.put("time", now).put("request", new JSONObject().put("body", r.getString("body"))
                            .put("sig", r.getString("sig")).put("exp", r.getLong("exp"))));
            }
            return cabinet ? ok : meta(o, ok.put("time", now));
        }
        JSONObject r = o.requests.get(q.getString("id"));
        String decision = q.getString("decision"), value;
        if (r == null || !decision.matches("allow|deny")) throw new Servers.Status(404);
        if (op.equals("cab_reply") && path.equals("/account.php")) {
            value = q.getString("digits");
            if (!verify(o, "Vendor-Cabinet-v1|api.vendor.example|" + r.getString("id") + "|" + o.device + "|" + decision + "|" + value, q.getString("sig")))
                throw new Servers.Status(403);
        } else if (op.equals("reply")) {
            value = q.getString("payload");
            if (!verify(o, "FireID2|" + o.id + "|" + r.getString("body") + "|" + decision + "|" + Servers.sha256(value), q.getString("sig")))
                throw new Servers.Status(403);
            if (o.fields.containsKey(r.getString("id")) && !value.isEmpty()) value = decrypt(o.fields.get(r.getString("id")), r.getString("id"), value);
        } else throw new Servers.Status(400);
        o.requests.remove(r.getString("id"));
        answers.add(r.getString("id") + " " + decision + " " + value);
        System.out.println("[fireid] answer " + r.getString("action") + " " + r.getString("id") + " " + decision + " " + value);
        return ok;
    }

    /** Opens the reply's wrapped key, IV and AES-GCM ciphertext, bound to the request id. */
    static String decrypt(KeyPair field, String id, String value) throws Exception {
        String[] parts = value.split("[.]");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, field.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(fromBase64(parts[0])), "AES"), new GCMParameterSpec(128, fromBase64(parts[1])));
        aes.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return new String(aes.doFinal(fromBase64(parts[2])), StandardCharsets.UTF_8);
    }
}
