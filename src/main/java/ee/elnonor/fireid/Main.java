/*
 * The launcher activity: every page is rebuilt in code inside body. show moves epoch on, so the
 * results of a page that has since been left are dropped, and stops that page's worker. Page 0 is
 * home with the settings, 61 the account, 62 the catalog, 63 pairing, restore and the recovery
 * code, 64 the pending request that Watch received. Keys that need the user are authorized
 * through the phone's prompt for one use each.
 */
package ee.elnonor.fireid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class Main extends Activity {
    int epoch, page;
    Thread worker;
    SharedPreferences prefs;
    LinearLayout body;
    /** True while the file picker or the phone's prompt is in front of this page. */
    boolean gate, visible;
    /** When the pairing file was asked for (elapsedRealtime), and the file picked then. */
    long asked;
    Uri file;

    interface Signed { String run(Signature signer) throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("history", MODE_PRIVATE);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B1626);
        scroll.addView(body);
        setContentView(scroll);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); open(intent); }

    /** The notification and the popup send check, the popup also the id it showed. */
    void open(Intent intent) {
        String id = intent.getStringExtra("popupId");
        show(intent.getBooleanExtra("check", false) ? 64 : 0);
        if (id != null && !id.equals(Watch.pending)) toast(tr("Запрос устарел", "Päring aegus", "Request expired"));
    }

    @Override protected void onResume() { super.onResume(); visible = Prompt.visible = true; }
    @Override protected void onPause() { visible = Prompt.visible = false; super.onPause(); }

    String tr(String ru, String et, String en) {
        String lang = prefs.getString("lang", "en");
        return "ru".equals(lang) ? ru : "et".equals(lang) ? et : en;
    }
    int dp(int value) { return Math.round(getResources().getDisplayMetrics().density * value); }
    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    boolean locked() { return prefs.getBoolean("lock", false); }

    TextView label(String text, int sp, int colour) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(sp); view.setTextColor(colour);
        view.setPadding(0, dp(6), 0, dp(6));
        body.addView(view);
        return view;
    }

    void button(String text, int colour, Runnable action) {
        Button view = new Button(this);
        view.setText(text); view.setAllCaps(false); view.setTextColor(0xFFFFFFFF); view.setBackgroundColor(colour);
        view.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        place.topMargin = dp(8);
        body.addView(view, place);
    }

    EditText field(String hint, int type) {
        EditText input = new EditText(this); input.setSingleLine(); input.setSaveEnabled(false);
        input.setTextColor(0xFFF6F9FF); input.setHintTextColor(0xFF7D8DA3); input.setHint(hint); input.setInputType(type);
        body.addView(input);
        return input;
    }

    /** The first view of every page: Catalog.update keeps it and its own three views. */
    void show(int page) {
        if (worker != null) worker.interrupt();
        worker = null; ++epoch; this.page = page;
        body.removeAllViews();
        if (page == 0) label("FireID", 28, 0xFFF6F9FF);
        else button(tr("← Назад", "← Tagasi", "← Back"), 0xFF1D2C3F, () -> show(0));
        if (page == 61) Member.screen(this);
        else if (page == 62) Catalog.open(this);
        else if (page == 63) link();
        else if (page == 64) request();
        else home();
    }

    void home() {
        if (Watch.eligible(this) && !Watch.running) startForegroundService(new Intent(this, Watch.class));
        if (Watch.request != null) button(tr("Новый запрос", "Uus päring", "New request"), 0xFFFF713C, () -> show(64));
        button(tr("Аккаунт ElnoNor", "ElnoNori konto", "ElnoNor account"), 0xFFFF713C, () -> show(61));
        button(tr("Приложения", "Rakendused", "Apps"), 0xFFFF713C, () -> show(62));
        Link link = new Link(this);
        label(link.paired() ? tr("Телефон привязан", "Telefon on seotud", "This phone is paired") + " · " + link.get("device")
                : tr("Телефон не привязан", "Telefon pole seotud", "This phone is not paired"), 16, 0xFF62ECC0);
        button(link.paired() ? tr("Код восстановления", "Taastekood", "Recovery code")
                : tr("Привязать или восстановить", "Seo või taasta", "Pair or restore"), 0xFF1D2C3F, () -> show(63));
        label(tr("Настройки", "Seaded", "Settings"), 20, 0xFFF6F9FF);
        for (String lang : new String[]{"ru", "et", "en"})
            button(lang, 0xFF1D2C3F, () -> { prefs.edit().putString("lang", lang).apply(); show(0); });
        setting("popup", tr("Всплывающее окно", "Hüpikaken", "Popup"));
        setting("lock", tr("Блокировка", "Lukk", "Lock"));
    }

    void setting(String key, String text) {
        boolean on = prefs.getBoolean(key, false);
        button(text + ": " + (on ? tr("вкл", "sees", "on") : tr("выкл", "väljas", "off")), 0xFF1D2C3F, () -> {
            prefs.edit().putBoolean(key, !on).apply();
            if (key.equals("popup") && !on && !Settings.canDrawOverlays(this))
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            show(0);
        });
    }

    /** Pairing and restore on a phone that is not paired; the recovery code on one that is. */
    void link() {
        Link link = new Link(this);
        if (link.paired()) {
            label(link.prefs.getBoolean("configured", false) ? tr("Код действует до ", "Kood kehtib kuni ", "Code valid until ")
                    + new Date(link.prefs.getLong("expires", 0) * 1000) : tr("Код не задан", "Kood puudub", "No recovery code"), 16, 0xFFB5C5D8);
            EditText name = field(tr("Метка, 4–20 букв", "Silt, 4–20 tähte", "Label, 4–20 letters"), InputType.TYPE_CLASS_TEXT);
            button(tr("Новый код восстановления", "Uus taastekood", "New recovery code"), 0xFFFF713C, () -> {
                String label = name.getText().toString(), code = Recovery.generate();
                if (!Recovery.valid(label)) { name.setError("a–z, 4–20"); return; }
                authorize(63, tr("Код не задан", "Koodi ei seatud", "Code not set"), signer -> {
                    link.config("recovery", Link.hash(label + "|" + Recovery.digits(code)), signer);
                    return tr("Запиши код, он показан один раз: ", "Kirjuta kood üles, seda näidatakse üks kord: ",
                            "Write the code down, it is shown once: ") + label + " " + code;
                });
            });
            return;
        }
        label(tr("Файл привязки", "Sidumisfail", "Pairing file"), 20, 0xFFF6F9FF);
        if (file == null) button(tr("Выбрать файл", "Vali fail", "Choose file"), 0xFFFF713C, () -> {
            asked = SystemClock.elapsedRealtime(); gate = true;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), 1);
        });
        else {
            EditText password = field(tr("Пароль", "Parool", "Password"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            button(tr("Привязать", "Seo", "Pair"), 0xFFFF713C, () -> {
                Uri picked = file; char[] secret = password.getText().toString().toCharArray();
                file = null;
                if (!Safe.valid(asked, SystemClock.elapsedRealtime(), locked())) {
                    show(63); label(tr("Файл выбран давно. Выбери снова", "Fail valiti ammu. Vali uuesti", "Picked too long ago. Choose again"), 16, 0xFFFF505B);
                    return;
                }
                task(0, tr("Не привязан: проверь пароль и файл", "Ei seotud: kontrolli parooli ja faili", "Not paired: check the password and the file"), () -> {
                    String text;
                    try (InputStream in = getContentResolver().openInputStream(picked)) { text = Safe.read(in, secret); }
                    link.pair(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                    return tr("Телефон привязан", "Telefon on seotud", "This phone is paired");
                });
            });
        }
        label(tr("Восстановление", "Taastamine", "Restore"), 20, 0xFFF6F9FF);
        EditText name = field(tr("Метка", "Silt", "Label"), InputType.TYPE_CLASS_TEXT);
        EditText code = field("0000-0000-0000-0000-0000-0000", InputType.TYPE_CLASS_TEXT);
        button(tr("Восстановить", "Taasta", "Restore"), 0xFF1D2C3F, () -> {
            String label = name.getText().toString(), digits;
            if (!Recovery.valid(label)) { name.setError("a–z, 4–20"); return; }
            try { digits = Recovery.digits(code.getText().toString().trim()); } catch (IllegalArgumentException e) { code.setError(e.getMessage()); return; }
            task(0, tr("Не восстановлен", "Ei taastatud", "Not restored"), () -> {
                link.restore("restore", Link.hash(label + "|" + digits));
                return tr("Телефон восстановлен", "Telefon on taastatud", "This phone is restored");
            });
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        gate = false;
        if (request == 1 && result == RESULT_OK && data != null) { file = data.getData(); show(63); }
    }

    /** The request Watch holds, until its deadline: allow with what it asks for, or deny. */
    void request() {
        JSONObject request = Watch.request;
        if (request == null || SystemClock.elapsedRealtime() >= request.optLong("deadline")) {
            label(tr("Нет запросов", "Päringuid pole", "No pending request"), 16, 0xFFB5C5D8);
            return;
        }
        String action = request.optString("action"), input = request.optString("input");
        boolean cabinet = action.equals("cabinet");
        label((cabinet ? tr("Вход в кабинет", "Kabinetti sisenemine", "Account sign-in") : action) + " · "
                + request.optString("id").substring(0, 8), 22, 0xFFF6F9FF);
        label(request.optString("text"), 16, 0xFFB5C5D8);
        EditText value = cabinet || !input.isEmpty() ? field(cabinet ? "000000" : input, input.equals("digits") || cabinet
                ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | (input.equals("private") ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)) : null;
        button(tr("Разрешить", "Luba", "Allow"), 0xFFFF713C, () -> {
            String typed = value == null ? "" : value.getText().toString();
            if (cabinet ? !typed.matches("[0-9]{6}") : value != null && !Input.valid(input, typed)) { value.setError(cabinet ? "6 × 0–9" : input); return; }
            answer(request, "allow", typed, value != null && !cabinet);
        });
        button(tr("Отклонить", "Keeldu", "Deny"), 0xFF1D2C3F, () -> answer(request, "deny", "", false));
    }

    void answer(JSONObject request, String decision, String typed, boolean encrypt) {
        authorize(0, tr("Ответ не отправлен", "Vastust ei saadetud", "Answer not sent"), signer -> {
            new Link(this).reply(request, decision, encrypt ? Link.encrypt(request, typed) : typed, signer);
            if (request == Watch.request) { Watch.request = null; Watch.pending = null; }
            return tr("Ответ отправлен", "Vastus saadetud", "Answer sent");
        });
    }

    /** The device key signs once per use: the phone's prompt authorizes this signer first. */
    void authorize(int next, String failure, Signed use) {
        if (gate || worker != null) return;
        try {
            Signature signer = Link.signer();
            gate = true;
            new BiometricPrompt.Builder(this).setTitle("FireID").setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
                    .authenticate(new BiometricPrompt.CryptoObject(signer), new CancellationSignal(), getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    gate = false; task(next, failure, () -> use.run(signer));
                                }
                                @Override public void onAuthenticationError(int code, CharSequence text) { gate = false; toast(failure); }
                            });
        } catch (Exception e) { gate = false; toast(failure); }
    }

    /** Runs job in the worker slot, then shows page next with its message, or with failure. */
    void task(int next, String failure, Callable<String> job) {
        if (worker != null) return;
        int session = epoch; toast(tr("Проверяю…", "Kontrollin…", "Checking…"));
        worker = new Thread(() -> {
            String text; boolean done = false;
            try { text = job.call(); done = true; } catch (Exception e) { text = failure; }
            String shown = text; boolean ok = done;
            runOnUiThread(() -> {
                if (epoch != session || isDestroyed()) return;
                show(next);
                label(shown, 16, ok ? 0xFF62ECC0 : 0xFFFF505B);
            });
        });
        worker.start();
    }
}
