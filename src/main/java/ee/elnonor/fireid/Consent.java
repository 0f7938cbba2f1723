/*
 * Activity that another app starts for a result to obtain an expiring grant. It accepts only three
 * known caller packages whose single signing certificate hashes to LIMIT, needs a 64-hex digest
 * extra and a signed-in Member, then asks through a dialog and device credential confirmation.
 * safe() is checked again before the dialog, before and after the credential screen, on the
 * network thread and before the result is set. RESULT_OK with the expiry is returned only if the
 * Member.call response echoes the caller and the expected scope.
 */
package ee.elnonor.fireid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class Consent extends Activity {
    static final String LIMIT = "a0da884cf1443b740b11012ef70ffb86ca0b78955244234bba0a55848469964d";
    /**
     * app holds the short caller id from caller, not a package name; form is the Member.form value
     * seen at start.
     */
    String app, digest, lang, form;
    long deadline;
    boolean waiting;

    String t(String ru, String et, String en) {
        return "ru".equals(lang) ? ru : "et".equals(lang) ? et : en;
    }

    /**
     * Fails once Member.form changes, the stored lock flag is set, or two minutes have passed
     * since onCreate. elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
     */
    boolean safe() {
        return Member.signed() && form.equals(Member.form)
                && !getSharedPreferences("history", MODE_PRIVATE).getBoolean("lock", false)
                && SystemClock.elapsedRealtime() < deadline;
    }

    /**
     * Returns null for an unknown or differently signed caller. It also returns null when the
     * activity was started without a result request, since no calling package is known then.
     */
    String caller() throws Exception {
        String pkg = getCallingPackage();
        if (pkg == null) return null;
        String id = pkg.equals("ee.elnonor.limit") ? "editor"
                : pkg.equals("ee.elnonor.driver") ? "driver"
                : pkg.equals("ee.elnonor.console") ? "console" : null;
        if (id == null) return null;
        Signature[] signatures = getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
        if (signatures == null || signatures.length != 1) return null;
        StringBuilder actual = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
            actual.append(String.format(Locale.ROOT, "%02x", b & 255));
        return LIMIT.equals(actual.toString()) ? id : null;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first, so every early finish, including one after an exception, reports cancel to
        // the caller.
        setResult(RESULT_CANCELED);
        // Keeps the consent screen out of screenshots and the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            app = caller();
            digest = getIntent().getStringExtra("digest");
            // A non-null state means the activity was recreated, so the flow ends instead of
            // resuming without its dialog.
            if (state != null || app == null || digest == null || !digest.matches("[a-f0-9]{64}")) {
                finish();
                return;
            }
            lang = getSharedPreferences("history", MODE_PRIVATE).getString("lang", "en");
            // Example: started at elapsedRealtime 50000 ms, safe() fails from 170000 ms on.
            deadline = SystemClock.elapsedRealtime() + 120000;
            form = Member.form;
            if (!safe()) {
                Toast.makeText(this, t("Войди в FireID и повтори",
                        "Logi FireID-sse ja proovi uuesti", "Sign in to FireID and try again"),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("FireID  ·  LIMIT " + app)
                    .setMessage(Member.name + "\n\n"
                            + t("Разрешить доступ к идентификатору и репутации на срок до 24 часов? Адрес почты и права владельца не передаются.",
                            "Kas lubad profiili tunnuse ja maine lugemist kuni 24 tunniks? E-posti aadressi ja omaniku õigusi ei edastata.",
                            "Share your account ID and reputation for up to 24 hours? Email and owner permissions stay private."))
                    .setNegativeButton(android.R.string.cancel, (d, x) -> finish())
                    .setOnCancelListener(d -> finish())
                    .setPositiveButton(t("Разрешить", "Luba", "Allow"), (d, x) -> {
                        Intent confirm = getSystemService(KeyguardManager.class)
                                .createConfirmDeviceCredentialIntent("FireID", "LIMIT " + app);
                        // No confirmation intent is returned when the device has no secure lock,
                        // and consent is then refused.
                        if (confirm == null || !safe()) finish();
                        else {
                            waiting = true;
                            startActivityForResult(confirm, 8);
                        }
                    }).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.show();
            // Taps on Allow are ignored while another window covers the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setFilterTouchesWhenObscured(true);
        } catch (Exception ignored) { finish(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // waiting makes only the credential result launched above count, and request code 8
        // matches that call.
        if (!waiting || request != 8 || result != RESULT_OK || !safe()) { finish(); return; }
        waiting = false;
        setContentView(new ProgressBar(this));
        new Thread(() -> {
            try {
                // The caller and session are checked again on the worker thread, since time has
                // passed between the user's confirmation and the network call.
                if (!app.equals(caller()) || !safe()) throw new SecurityException();
                JSONObject response = Member.call("grant_app", "app", app, "digest", digest, "form", form);
                long expires = response.getLong("expires");
                // The response must name the same caller and exactly the "profile.read" scope;
                // anything else counts as failure.
                if (!response.getString("app").equals(app)
                        || !"profile.read".equals(response.getString("scope")))
                    throw new SecurityException();
                runOnUiThread(() -> {
                    // If the session lapsed during the call, the activity finishes with the cancel
                    // result set in onCreate.
                    if (safe() && !isFinishing())
                        setResult(RESULT_OK, new Intent().putExtra("expires", expires));
                    finish();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    Toast.makeText(this, t("Доступ не выдан",
                            "Juurdepääsu ei antud", "Access not granted"), Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        }).start();
    }
}
