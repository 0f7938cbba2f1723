/*
 * Stand-in for the sign-in service https://api.account.example/account.php: an e-mail code
 * (printed here instead of sent) opens a session kept in the FWAccount cookie; a signed-in session
 * reads its profile and form, lists and revokes its app grants, grants an app, and signs out.
 * 401 without a session, 403 for a wrong code or form, 429 for a second code within 30 seconds.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Account {
    static final class Session { String email = "", code = "", form = ""; boolean signed; long sent; }
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** e-mail: app: expiry in seconds */
    static final Map<String, Map<String, Long>> grants = new ConcurrentHashMap<>();
    /** The last code sent to each e-mail address. */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();

    /** A grant made elsewhere, for a day, as grant_app would make it. */
    public static void grant(String email, String app) {
        grants.computeIfAbsent(email, e -> new ConcurrentHashMap<>()).put(app, System.currentTimeMillis() / 1000 + 86400);
    }

    static JSONObject answer(HttpExchange x, JSONObject q) throws Exception {
        String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie")).replaceFirst("^FWAccount=", "");
        Session s = sessions.get(cookie);
        String op = q.getString("op");
        JSONObject ok = new JSONObject().put("ok", true);
        long now = System.currentTimeMillis();
        if (op.equals("email")) {
            String email = q.getString("email");
            for (Session old : sessions.values()) if (old.email.equals(email) && now - old.sent < 30000) throw new Servers.Status(429);
            s = new Session(); s.email = email; s.sent = now; s.code = String.format("%06d", (long) (Math.random() * 1e6));
            String id = Servers.random(16);
            sessions.put(id, s); codes.put(email, s.code);
            System.out.println("[account] code for " + email + ": " + s.code);
            x.getResponseHeaders().add("Set-Cookie", "FWAccount=" + id + "; Path=/; HttpOnly; Secure");
            return ok;
        }
        if (s == null) throw new Servers.Status(401);
        if (op.equals("verify")) {
            if (s.signed || !s.code.equals(q.getString("digits"))) throw new Servers.Status(403);
            s.signed = true; s.form = Servers.random(16);
            return ok;
        }
        if (!s.signed) throw new Servers.Status(401);
        Map<String, Long> apps = grants.computeIfAbsent(s.email, e -> new ConcurrentHashMap<>());
        if (op.equals("me")) return ok.put("owner", false).put("user", new JSONObject().put("email", s.email)).put("form", s.form);
        if (op.equals("logout")) { sessions.remove(cookie); return ok; }
        if (!s.form.equals(q.optString("form"))) throw new Servers.Status(403);
        if (op.equals("apps")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> app : apps.entrySet())
                if (app.getValue() * 1000 > now) list.put(new JSONObject().put("app", app.getKey()).put("expires", app.getValue()));
            return ok.put("apps", list);
        }
        if (op.equals("revoke_app")) { apps.remove(q.getString("app")); return ok; }
        if (op.equals("grant_app") && q.getString("digest").matches("[a-f0-9]{64}")) {
            long expires = now / 1000 + 86400;
            apps.put(q.getString("app"), expires);
            return ok.put("app", q.getString("app")).put("scope", "profile.read").put("expires", expires);
        }
        throw new Servers.Status(400);
    }
}
