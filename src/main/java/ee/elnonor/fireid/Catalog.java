/*
 * Builds the catalog screen: it downloads a JSON app feed over HTTPS, falls back to a cached copy,
 * and renders one card per app with its install state and actions. Background work runs in
 * main.worker, one shared thread slot; update and install both return early while it is set, and
 * their UI callbacks clear it. All downloads go through copy, which caps the size and returns the
 * SHA-256 of the body. install fetches an APK into the cache, checks it against the feed entry and
 * its signer, renames it to its hash and opens it through ApkProvider.
 */
package ee.elnonor.fireid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    final Main main;
    /**
     * A snapshot of main.epoch taken at construction; current compares against it, so results for
     * a page that has since been rebuilt are dropped.
     */
    final int epoch;
    final SharedPreferences cache;
    final TextView message;
    final LinearLayout cards;

    Catalog(Main main) {
        this.main = main;
        epoch = main.epoch;
        // The feed text, its revision and the time of the last live fetch are stored here across
        // launches.
        cache = main.getSharedPreferences("catalog9", Context.MODE_PRIVATE);
        main.label(t("Приложения", "Rakendused", "Apps"), 28, 0xFFF6F9FF);
        message = main.label("", 14, 0xFFB5C5D8);
        // Tapping runs update again; it does nothing while another worker thread is running.
        main.button(t("Проверить обновления", "Otsi uuendusi", "Check updates"), 0xFF1D2C3F, this::update);
        cards = main.body;
    }
    String t(String ru, String et, String en) { return main.tr(ru, et, en); }
    // True while the catalog page this instance built is still the one on screen
    boolean current() { return epoch == main.epoch && !main.isDestroyed() && !main.locked() && !main.gate && main.page == 62; }

    static void open(Main main) { new Catalog(main).update(); }

    /**
     * Streams an HTTPS response into out and returns the lowercase hex SHA-256 of exactly the
     * bytes written. Redirects are not followed, so any status other than 200, including 3xx,
     * throws. The cast throws for a plain http URL.
     */
    static String copy(String url, OutputStream out, long limit) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            if (c.getResponseCode() != 200) throw new IOException();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[16384];
                long total = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The running total is checked after each read, so a body one byte over limit
                    // throws before that chunk is written. An interrupted thread also stops here.
                    // Output already written stays in out.
                    if (Thread.currentThread().isInterrupted() || (total += n) > limit) throw new IOException();
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                }
            }
        } finally { c.disconnect(); }
        StringBuilder id = new StringBuilder();
        // b & 255 turns a signed byte into 0–255, so -1 becomes "ff" rather than a sign-extended
        // value; each byte always gives two digits.
        for (byte b : digest.digest()) id.append(String.format(Locale.ROOT, "%02x", b & 255));
        return id.toString();
    }

    /**
     * Starts from the cached feed text, empty if none, and replaces it only when a fresh download
     * passes parsing. Any failure keeps the cached text with live false.
     */
    void update() {
        if (main.worker != null) return;
        message.setText(t("Проверяю версии…", "Kontrollin versioone…", "Checking versions…"));
        main.worker = new Thread(() -> {
            String text = cache.getString("feed", "");
            boolean live = false;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                copy("https://apps.example/catalog.json", buffer, 262144);
                String fetched = buffer.toString("UTF-8");
                // Validate the fresh feed before it replaces the cached copy
                Feed.parse(fetched, cache.getLong("revision", 0));
                // If the worker was interrupted after validation, the thread exits without saving
                // anything or posting a UI update.
                if (Thread.currentThread().isInterrupted()) return;
                // The revision is read from the fetched JSON and stored with it, so the next
                // validation receives it; 0 is passed when nothing is stored yet.
                cache.edit().putString("feed", fetched)
                        .putLong("revision", new JSONObject(fetched).getLong("revision"))
                        .putLong("at", System.currentTimeMillis()).apply();
                live = true;
                text = fetched;
            } catch (Exception ignored) {}
            // Effectively final copies, because the lambda below cannot capture the reassigned
            // variables.
            String feed = text;
            boolean checked = live;
            main.runOnUiThread(() -> {
                // Runs on the UI thread; if the page changed meanwhile, nothing is drawn.
                if (!current()) return;
                main.worker = null;
                while (cards.getChildCount() > 4) cards.removeViewAt(4);
                try {
                    JSONArray apps = Feed.parse(feed, 0);
                    // The time shown is the last successful live fetch in both cases, and 0 if
                    // none was ever stored. If parsing or any card throws, the unavailable message
                    // replaces this text, and cards already added stay.
                    message.setText((checked
                            ? t("Проверено", "Kontrollitud", "Checked")
                            : t("Сохранённая копия", "Salvestatud koopia", "Cached")) + " · "
                            + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(new Date(cache.getLong("at", 0))));
                    for (int i = 0; i < apps.length(); i++) card(apps.getJSONObject(i), checked);
                } catch (Exception ignored) {
                    message.setText(t("Каталог недоступен", "Kataloog pole saadaval", "Catalog unavailable"));
                }
            });
        });
        main.worker.start();
    }

    /**
     * getLongVersionCode exists only from API 28; earlier releases fall back to the int
     * versionCode.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Adds labels and buttons for one feed entry. An entry with status "development" shows only
     * its name, status line and description. An installed package whose single signer's SHA-256
     * differs from the fixed digest gets a warning and no buttons. A package that is not installed
     * leaves installed at 0.
     */
    void card(JSONObject app, boolean checked) throws Exception {
        String id = app.getString("package");
        boolean planned = app.getString("status").equals("development");
        main.label(app.getString("name"), 22, 0xFFF6F9FF).setPadding(0, main.dp(28), 0, 0);
        // The size is rounded up to whole KiB: 1025 bytes gives (1025+1023)/1024 = 2, and 1024
        // bytes gives 1.
        main.label(planned ? t("В разработке", "Arendamisel", "In development")
                        : app.getString("version") + "   ·   "
                        + ((app.getLong("bytes") + 1023) / 1024) + " KiB   ·   Android API "
                        + app.getInt("minSdk") + "+",
                14, 0xFF62ECC0);
        // The description is the entry's field keyed by the language code, such as "en". A missing
        // key throws and ends the card.
        main.label(app.getString(main.prefs.getString("lang", "en")), 16, 0xFFB5C5D8);
        if (planned) return;
        PackageManager manager = main.getPackageManager();
        long installed = 0;
        try {
            PackageInfo info = manager.getPackageInfo(id, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length != 1
                    || !"a0da884cf1443b740b11012ef70ffb86ca0b78955244234bba0a55848469964d"
                    .equals(Feed.hash(info.signatures[0].toByteArray()))) {
                main.label(t("Другая подпись", "Erinev allkiri", "Different signer"), 14, 0xFFFF505B);
                return;
            }
            installed = code(info);
            main.label(t("Установлено", "Paigaldatud", "Installed") + " · " + info.versionName,
                    14, 0xFFB5C5D8);
        } catch (PackageManager.NameNotFoundException ignored) {}
        // Feed.action decides from the installed and feed codes and the SDK levels. Only "open"
        // and "unsupported" are handled specially here; any other result leads to a download or
        // update button.
        String action = Feed.action(installed, app.getLong("code"),
                Build.VERSION.SDK_INT, app.getInt("minSdk"));
        if (action.equals("open")) {
            // Installed version is up to date
        } else if (action.equals("unsupported")) {
            main.label(t("Нужна новая версия Android", "Vajab uuemat Androidi", "Newer Android required"),
                    14, 0xFFFF505B);
        } else if (checked) {
            // "download" picks the download label in each language; any other action shows the
            // update label.
            main.button(t(action.equals("download") ? "Скачать" : "Обновить",
                            action.equals("download") ? "Laadi alla" : "Uuenda",
                            action.equals("download") ? "Download" : "Update"),
                    0xFFFF713C, () -> install(app));
        }
        // Open appears for any installed package with a matching signer, even when an update is
        // also offered. A missing launch activity or a failed start shows a toast.
        if (installed > 0) main.button(t("Открыть", "Ava", "Open"), 0xFF1D2C3F, () -> {
            Intent intent = manager.getLaunchIntentForPackage(id);
            if (intent == null) {
                main.toast(t("Недоступно", "Pole saadaval", "Unavailable"));
                return;
            }
            try {
                main.startActivity(intent);
            } catch (Exception ignored) {
                main.toast(t("Недоступно", "Pole saadaval", "Unavailable"));
            }
        });
    }

    /**
     * Needs no running worker and install permission granted. Without permission it only shows a
     * dialog pointing to the system setting and returns, and the user taps again afterwards.
     */
    void install(JSONObject app) {
        if (main.worker != null) return;
        if (!main.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(main).setTitle("FireID")
                    .setMessage(t("Чтобы установить APK, разреши установку из FireID в Android. Вернись и нажми кнопку ещё раз.",
                            "Luba Androidis FireID kaudu paigaldamine. Naase ja vajuta uuesti.",
                            "Allow installs from FireID in Android, then return and tap again."))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, button) -> {
                        try {
                            main.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + main.getPackageName())));
                        } catch (Exception ignored) { main.toast("Android Settings"); }
                    }).show();
            return;
        }
        String status = t("Загрузка и проверка", "Allalaadimine ja kontroll", "Downloading and verifying")
                + " · " + app.optString("name");
        message.setText(status);
        main.toast(status);
        main.worker = new Thread(() -> {
            boolean verified = false;
            File file = null;
            try {
                File cache = main.getCacheDir();
                File[] old = cache.listFiles();
                // Drop verified APKs older than a day
                if (old != null) for (File stale : old)
                    if (stale.getName().matches("[a-f0-9]{64}[.]apk")
                            && System.currentTimeMillis() - stale.lastModified() > Policy.DAY)
                        stale.delete();
                // The download goes to a temporary name that ApkProvider rejects. It gets the
                // hash-based name the provider serves only after all checks pass.
                file = File.createTempFile("download", ".apk", cache);
                String actual;
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The feed's byte count is the download limit, so a larger file fails inside
                    // copy.
                    actual = copy(app.getString("url"), out, app.getLong("bytes"));
                }
                // The body hash must equal the feed's sha256 before the archive is parsed at all.
                if (!actual.equals(app.getString("sha256"))) throw new IOException();
                PackageInfo info = main.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                // The archive must carry exactly one signer, and its versionName must equal the
                // feed version. Feed.verify then receives the size, hash, package, code and signer
                // hash with the entry, and any exception from it fails the install.
                if (info == null || info.signatures == null || info.signatures.length != 1
                        || !app.getString("version").equals(info.versionName)) throw new IOException();
                Feed.verify(app, file.length(), actual, info.packageName, code(info),
                        Feed.hash(info.signatures[0].toByteArray()));
                if (!file.renameTo(new File(cache, actual + ".apk"))) throw new IOException();
                verified = true;
            } catch (Exception ignored) {
            } finally {
                // After a successful rename this path no longer exists, so the delete only removes
                // a partial or rejected download.
                if (file != null) file.delete();
            }
            boolean ready = verified;
            main.runOnUiThread(() -> {
                if (!current()) return;
                main.worker = null;
                // The installer starts only if the page is still visible and focused. Otherwise,
                // or if starting fails, the failure message is shown, although the verified file
                // stays in the cache.
                if (ready && main.visible && main.hasWindowFocus()) {
                    try {
                        // The URI id is the feed sha256, which equals actual and so names the
                        // renamed file. The read grant lets the installer open it through
                        // ApkProvider.
                        main.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(ApkProvider.uri(app.optString("sha256")), ApkProvider.TYPE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        return;
                    } catch (Exception ignored) {}
                }
                String fail = t("Установка не начата. Проверь соединение и повтори.",
                        "Paigaldus ei alanud. Kontrolli ühendust ja proovi uuesti.",
                        "Installation did not start. Check your connection and retry.");
                message.setText(fail);
                main.toast(fail);
            });
        });
        main.worker.start();
    }
}
