/*
 * Keeps one account session in static fields and exchanges JSON with an HTTPS endpoint. call posts
 * an op with key/value pairs, keeps the FWAccount cookie and updates session state: "email" sets
 * pending, "verify" clears it and chains to "me", and "me" fills name, form and a one-day expiry.
 * run performs call on a background thread held in a.worker and posts labels back on the UI
 * thread. screen builds either the signed-in view or the email-then-code form that drives run.
 */
package ee.elnonor.fireid;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Member {
    /**
     * An empty string means unset. cookie holds only the FWAccount name=value pair, name is the
     * email reported by "me", and form comes from "me" and is sent back with "apps" and
     * "revoke_app".
     */
    static volatile String cookie = "", form = "", name = "";
    static volatile boolean pending;
    static volatile long until;

    /**
     * Shares the class lock with call, so a reset from the UI thread waits for any request still
     * in flight.
     */
    static synchronized void clear() { name = form = cookie = ""; pending = false; until = 0; }
    /**
     * Signed in needs a non-empty form and an unexpired until; both are set only by a successful
     * "me" response.
     */
    static boolean signed() { return !form.isEmpty() && System.currentTimeMillis() < until; }

    /**
     * Arguments come in key/value pairs, so call("apps", "form", f) sends {"op":"apps","form":f}.
     * An odd count makes v[i + 1] throw for the last key.
     */
    static synchronized JSONObject call(String op, String... v) throws Exception {
        JSONObject b = new JSONObject().put("op", op);
        for (int i = 0; i < v.length; i += 2) b.put(v[i], v[i + 1]);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.account.example/account.php").openConnection();
        try {
            c.setConnectTimeout(7000); c.setReadTimeout(10000); c.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply falls into the non-200 failure below.
            c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes("UTF-8")); }
            int st = c.getResponseCode();
            String set = c.getHeaderField("Set-Cookie");
            // The cookie is taken before the status check, so an error reply can still replace it.
            // Attributes after the first ';' are cut: "FWAccount=abc; Path=/" keeps
            // "FWAccount=abc".
            if (set != null && set.startsWith("FWAccount=")) cookie = set.split(";", 2)[0];
            // 401 and 410 wipe the local session before the exception is thrown.
            if (st == 401 || st == 410) clear();
            // The message is the bare status code; run matches on it to pick the error text.
            if (st != 200) throw new IOException("" + st);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            try (InputStream in = c.getInputStream()) {
                // The size check runs before each write, so the body never grows past 262144
                // bytes; a larger reply fails as a whole.
                while ((n = in.read(buf)) != -1) { if (o.size() + n > 262144) throw new IOException(); o.write(buf, 0, n); }
            }
            JSONObject r = new JSONObject(o.toString("UTF-8"));
            // getBoolean throws if "ok" is missing, so a reply without it fails the same way as
            // "ok": false.
            if (!r.getBoolean("ok")) throw new IOException();
            if (op.equals("email")) pending = true;
            if (op.equals("verify")) {
                pending = false;
                // The verify reply is dropped and the nested "me" result is returned. The nested
                // call re-enters the lock this thread already holds and sends the cookie verify
                // may just have set.
                return call("me");
            }
            if (op.equals("me")) {
                // A reply with owner true is refused, and the session is wiped.
                if (r.getBoolean("owner")) { clear(); throw new IOException(); }
                name = r.getJSONObject("user").getString("email");
                // until is one day from now; after that, signed() turns false even though form
                // stays set.
                until = System.currentTimeMillis() + Policy.DAY; form = r.getString("form");
            }
            return r;
        } finally { c.disconnect(); }
    }

    /**
     * Returns at once while a.worker is non-null, so each call starts at most one request. Results
     * go to the screen only if a.epoch still equals the value captured here.
     */
    static void run(Main a, String op, String... v) {
        if (a.worker != null) return;
        int session = a.epoch; a.toast(a.tr("Проверяю…", "Kontrollin…", "Checking…"));
        a.worker = new Thread(() -> {
            String error = "";
            JSONArray apps = null;
            try {
                // For "logout", the finally below clears the local session whether or not the
                // server call succeeds.
                JSONObject r = call(op, v);
                if (op.equals("apps")) apps = r.getJSONArray("apps");
            } catch (Exception e) {
                String m = String.valueOf(e.getMessage());
                // IOException messages from call are status codes: 429 maps to try later, 403 to a
                // wrong code but only for verify, 401 or 410 to sign in again, and anything else,
                // including a null message read as "null", to the generic text.
                error = "429".equals(m) ? a.tr("Слишком часто. Повтори позже", "Proovi hiljem", "Try again later") :
                        "403".equals(m) && op.equals("verify") ? a.tr("Неверный код", "Vale kood", "Incorrect code") :
                        "410".equals(m) || "401".equals(m) ? a.tr("Войди заново", "Logi uuesti sisse", "Sign in again") :
                        a.tr("Запрос не выполнен", "Päring ebaõnnestus", "Request failed");
            } finally { if (op.equals("logout")) clear(); }
            // Copies the results into effectively final locals for the UI lambda.
            String shown = error; JSONArray list = apps;
            a.runOnUiThread(() -> {
                // Drops the result if the epoch moved on or the activity was destroyed meanwhile.
                if (a.epoch != session || a.isDestroyed()) return;
                a.show(61);
                if (!shown.isEmpty()) a.label(shown, 16, 0xFFFF505B);
                if (list != null) {
                    if (list.length() == 0) a.label(a.tr("Нет разрешений", "Load puuduvad", "No active grants"), 16, 0xFFB5C5D8);
                    for (int i = 0; i < list.length(); ++i) {
                        // Entries that are not objects are skipped; a missing expires reads as 0.
                        JSONObject x = list.optJSONObject(i); if (x == null) continue;
                        String app = x.optString("app");
                        // expires is multiplied by 1000 because Date takes milliseconds.
                        a.label("LIMIT " + app + " · " + new Date(x.optLong("expires") * 1000), 16, 0xFFB5C5D8);
                        a.button(a.tr("Отозвать", "Tühista", "Revoke"), 0xFF1D2C3F,
                                () -> run(a, "revoke_app", "app", app, "form", form));
                    }
                }
            });
        });
        a.worker.start();
    }

    static void screen(Main a) {
        a.label("ElnoNor Account", 24, 0xFFF6F9FF);
        if (signed()) {
            a.label(name, 18, 0xFF62ECC0);
            a.label(a.tr("Доступ к профилю до 24 ч. Выход не отзывает доступ приложений.", "Profiili õigus kuni 24 h. Väljalogimine ei tühista rakenduste õigusi.", "Profile grants last up to 24 h. Signing out does not revoke them."), 16, 0xFFB5C5D8);
            a.button(a.tr("Подключённые приложения", "Ühendatud rakendused", "Linked apps"), 0xFFFF713C,
                    () -> run(a, "apps", "form", form));
            a.button(a.tr("Выйти из аккаунта", "Logi välja", "Sign out"), 0xFF1D2C3F, () -> run(a, "logout"));
            return;
        }
        // Reads pending once, so the input type, hint, length limit, check and op all match the
        // same stage even if the field changes later.
        boolean pending = Member.pending;
        String prompt;
        if (pending) prompt = a.tr("Код из письма · 10 минут", "Kood e-kirjast · 10 min", "Email code · 10 min");
        else prompt = a.tr("Введи Gmail. При первом входе на api.account.example создаётся профиль. Сеанс хранится в памяти FireID.", "Sisesta Gmail. Esimesel sisselogimisel luuakse profiil serveris api.account.example. Seanss on FireID mälus.", "Enter Gmail. First login creates a profile at api.account.example. FireID keeps the session in memory.");
        a.label(prompt, 16, 0xFFB5C5D8);
        EditText input = new EditText(a); input.setSingleLine(); input.setSaveEnabled(false);
        input.setTextColor(0xFFF6F9FF); input.setInputType(pending
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(pending ? "000000" : "name@gmail.com");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pending ? 6 : 128)});
        a.body.addView(input);
        String next = pending ? a.tr("Войти", "Logi sisse", "Sign in") : a.tr("Получить код", "Saada kood", "Send code");
        a.button(next, 0xFFFF713C, () -> {
            String v = input.getText().toString().trim();
            if (pending ? !v.matches("[0-9]{6}") : !v.toLowerCase(Locale.ROOT).endsWith("@gmail.com")) {
                input.setError(pending ? "6 × 0–9" : "@gmail.com"); return;
            }
            if (pending) input.setText("");
            // Sends verify with "digits" or email with "email", plus "lang" from prefs, which
            // defaults to "en".
            run(a, pending ? "verify" : "email", pending ? "digits" : "email", v, "lang", a.prefs.getString("lang", "en"));
        });
        if (pending) a.button(a.tr("Другой адрес", "Teine aadress", "Change email"), 0xFF1D2C3F, () -> {
            // Works only when no request is running; clear drops pending, and with it the cookie
            // and name.
            if (a.worker == null) { clear(); a.show(61); }
        });
    }
}
