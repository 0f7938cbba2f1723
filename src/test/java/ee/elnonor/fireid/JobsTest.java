package ee.elnonor.fireid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import stubs.Account;
import stubs.Keys;
import stubs.Phone;
import stubs.Servers;
import stubs.Vendor;

/** Each job through Main as the app joins it, against the stand-in servers and phone in stubs/. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JobsTest {
    ActivityController<Main> app;
    android.app.Application context = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        Keys.install(); Servers.start();
        app = Robolectric.buildActivity(Main.class).setup();
    }

    List<TextView> texts() { return Phone.texts(app.get()); }
    String screen() { StringBuilder all = new StringBuilder(); for (TextView view : texts()) all.append(view.getText()).append('\n'); return all.toString(); }
    void tap(String text) { TextView button = Phone.button(app.get(), text); if (button == null) fail(text + " in " + screen()); button.performClick(); }
    void type(int index, String text) { Phone.fields(app.get()).get(index).setText(text); }
    /** Runs the looper until done, for up to 20 seconds; false if it never was. */
    static boolean settle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) { ShadowLooper.idleMainLooper(); if (done.getAsBoolean()) return true; Thread.sleep(100); }
        return false;
    }
    void until(String text) throws Exception { if (!settle(() -> screen().contains(text))) fail(text + " in " + screen()); }
    void auth() throws Exception { Keys.authorized = true; ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); }

    void pair() throws Exception {
        File zip = new File(context.getCacheDir(), "pairing.zip");
        String password = Vendor.pairing(zip);
        tap("Pair or restore"); tap("Choose file");
        shadowOf(app.get()).receiveResult(shadowOf(app.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        type(0, password); tap("Pair");
        until("This phone is paired ·");
    }

    @Test public void homeAndLanguage() {
        assertTrue(screen().contains("This phone is not paired"));
        tap("et");
        assertTrue(screen().contains("Telefon pole seotud"));
        tap("ru");
        assertTrue(screen().contains("Телефон не привязан"));
    }

    @Test public void signInListRevokeAndSignOut() throws Exception {
        tap("ElnoNor account");
        type(0, "someone@example.org"); tap("Send code");
        assertFalse(Member.pending);
        type(0, "someone@gmail.com"); tap("Send code");
        until("Email code");
        type(0, "000000".equals(Account.codes.get("someone@gmail.com")) ? "111111" : "000000"); tap("Sign in");
        until("Incorrect code");
        type(0, Account.codes.get("someone@gmail.com")); tap("Sign in");
        until("Linked apps");
        Account.grant("someone@gmail.com", "editor");
        tap("Linked apps");
        until("LIMIT editor");
        tap("Revoke");
        settle(() -> !screen().contains("Revoke"));
        tap("Linked apps");
        until("No active grants");
        tap("Sign out");
        until("Enter Gmail");
        assertFalse(Member.signed());
    }

    @Test public void consentRefusesACallerOffThePin() {
        PackageInfo info = new PackageInfo(); info.packageName = "ee.elnonor.limit"; info.signatures = new Signature[]{new Signature("00ff")};
        shadowOf(context.getPackageManager()).installPackage(info);
        ActivityController<Consent> consent = Robolectric.buildActivity(Consent.class, new Intent().putExtra("digest", "ab".repeat(32)));
        shadowOf(consent.get()).setCallingPackage("ee.elnonor.limit");
        consent.setup();
        assertTrue(consent.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent.get()).getResultCode());
    }

    @Test public void catalogListsAndDownloadStopsAtTheSignerPin() throws Exception {
        tap("Apps");
        until("A sample app from the catalog");
        assertTrue(screen().contains("Still in development"));
        tap("Download");
        assertTrue(screen().contains("Allow installs from FireID"));
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        tap("Download");
        until("Installation did not start");
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk")).length);
    }

    @Test public void apkProviderServesOnlyVerifiedNames() throws Exception {
        Robolectric.setupContentProvider(ApkProvider.class, "ee.elnonor.fireid.verified");
        String id = "ab".repeat(32);
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), id + ".apk"))) { out.write(new byte[5]); }
        try (Cursor row = context.getContentResolver().query(ApkProvider.uri(id), null, null, null, null)) {
            assertTrue(row.moveToFirst()); assertEquals(5, row.getLong(1));
        }
        assertEquals(5, context.getContentResolver().openFileDescriptor(ApkProvider.uri(id), "r").getStatSize());
        try { context.getContentResolver().openFileDescriptor(ApkProvider.uri(id), "rw"); fail(); } catch (Exception expected) {}
        try { context.getContentResolver().openFileDescriptor(Uri.parse("content://ee.elnonor.fireid.verified/download1.apk"), "r"); fail(); }
        catch (Exception expected) {}
    }

    @Test public void pairSetRecoveryCodeAndRestore() throws Exception {
        pair();
        tap("Recovery code"); type(0, "home"); tap("New recovery code");
        auth();
        until("shown once: ");
        String code = screen().split("shown once: home ")[1].split("\n")[0];
        context.getSharedPreferences("fireid2", Context.MODE_PRIVATE).edit().clear().commit();
        app.get().show(0);
        tap("Pair or restore"); type(0, "home"); type(1, "0000-0000-0000-0000-0000-0000"); tap("Restore");
        until("Not restored");
        tap("Pair or restore"); type(0, "home"); type(1, code); tap("Restore");
        until("This phone is restored");
        assertTrue(new Link(context).paired());
    }

    Notification request() throws Exception {
        Notification[] found = new Notification[1];
        assertTrue("no request", settle(() -> {
            for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
                if ("New request".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) && Watch.request != null) found[0] = n;
            return found[0] != null;
        }));
        return found[0];
    }

    /** One Watch loop runs per process, so its jobs share a test; the lock at the end stops it. */
    @Test public void watchPopupAndAnswersToCheckTxtAndCabinet() throws Exception {
        pair();
        ShadowSettings.setCanDrawOverlays(true);
        tap("Popup: off");
        app.pause();
        Robolectric.buildService(Watch.class).create().startCommand(0, 1);
        String id = Vendor.queue("check", "");
        request();
        until("Новый запрос\nElnoNor   ·   " + id.substring(0, 8));
        tap("Открыть");
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("popupId"));
        app.newIntent(open).resume();
        until("check · " + id.substring(0, 8));
        tap("Allow"); auth();
        until("Answer sent");
        assertTrue(Vendor.answers.contains(id + " allow "));

        id = Vendor.queue("txt", "digits");
        request().contentIntent.send();
        app.newIntent(shadowOf(context).getNextStartedActivity());
        until("txt · " + id.substring(0, 8));
        type(0, "12ab"); tap("Allow");
        assertEquals("digits", Phone.fields(app.get()).get(0).getError());
        type(0, "1234"); tap("Allow"); auth();
        until("Answer sent");
        assertTrue(Vendor.answers.contains(id + " allow 1234"));

        id = Vendor.queue("cabinet", "");
        request(); app.get().show(64);
        type(0, "123456"); tap("Deny"); auth();
        until("Answer sent");
        assertTrue(Vendor.answers.contains(id + " deny "));

        tap("Lock: off");
        assertFalse(Watch.eligible(context));
    }
}
