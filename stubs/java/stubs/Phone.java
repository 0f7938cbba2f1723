/*
 * The phone, for a person at the terminal: runs Main in Robolectric with the stand-in keystore and
 * servers, and reads one command a line (see README). Stand-in for the device itself: it taps,
 * types, picks files, answers the phone's prompt, runs the looper and Watch, and saves screenshots.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ee.elnonor.fireid.Consent;
import ee.elnonor.fireid.Main;
import ee.elnonor.fireid.Watch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts Main once under Robolectric, then loops. Each console line goes to command, which acts on
 * what roots shows, and the main looper is then idled for 300 ms before started activities are
 * handed back. texts, button and fields search the popup, latest dialog and activity front first,
 * skipping invisible subtrees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Phone {
    ActivityController<Main> app;
    /** True after leave, while Main is stopped behind the home screen. */
    boolean away;

    public static void main(String[] args) { System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1); }

    /** What shows now: the popup, the latest dialog and the activity, front first. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>(), all = new ArrayList<>();
        WindowManager overlay = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        all.addAll(((ShadowWindowManagerImpl) Shadow.extract(overlay)).getViews());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) all.add(dialog.getWindow().getDecorView());
        all.add(activity.getWindow().getDecorView());
        for (View root : all) if (!roots.contains(root)) roots.add(root);
        return roots;
    }

    static void views(View view, List<TextView> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
    }

    public static List<TextView> texts(Activity activity) { List<TextView> all = new ArrayList<>(); for (View root : roots(activity)) views(root, all); return all; }

    /** The button that shows text, or null. */
    public static TextView button(Activity activity, String text) {
        for (TextView view : texts(activity)) if (view.isClickable() && view.getText().toString().equals(text)) return view;
        return null;
    }

    public static List<EditText> fields(Activity activity) {
        List<EditText> fields = new ArrayList<>();
        for (TextView view : texts(activity)) if (view instanceof EditText) fields.add((EditText) view);
        return fields;
    }

    static void idle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    @Test public void use() throws Exception {
        Keys.install(); Servers.start();
        app = Robolectric.buildActivity(Main.class).setup();
        System.out.println("FireID is running; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] word = (line.trim() + " ").split(" ", 2);
            try { command(word[0], word[1].trim()); } catch (Exception e) { System.out.println("! " + e); }
            idle(300);
            // Unlike a phone, only intents for Main are delivered, to the running Main, which is
            // restarted if leave stopped it. Any other activity is printed and never started.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (started.getComponent() != null && started.getComponent().getClassName().equals(Main.class.getName())) {
                    app.newIntent(started);
                    if (away) { app.restart().resume(); away = false; }
                }
                else System.out.println("[phone] started " + started);
            System.out.println("> ");
        }
    }

    void command(String name, String rest) throws Exception {
        Activity main = app.get();
        switch (name) {
            case "screen":
                for (TextView view : texts(main)) System.out.println((view instanceof EditText ? "[field] " : view.isClickable() ? "[button] " : "")
                        + view.getText() + (view instanceof EditText && view.getHint() != null ? " (" + view.getHint() + ")" : "")
                        + (view.getError() != null ? " ! " + view.getError() : ""));
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications())
                    System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                break;
            case "tap":
                TextView button = button(main, rest);
                if (button != null) button.performClick(); else System.out.println("! no " + rest);
                break;
            case "type":
                String[] field = rest.split(" ", 2);
                fields(main).get(Integer.parseInt(field[0])).setText(field.length > 1 ? field[1] : "");
                break;
            case "pick":
                shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(rest))));
                break;
            case "auth":
                if (rest.equals("yes")) { Keys.authorized = true; ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); }
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled");
                break;
            case "wipe":
                for (String prefs : new String[]{"fireid2", "history", "catalog9"}) main.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
                app.recreate();
                break;
            // Main is stopped without any home screen or other activity taking its place.
            case "leave": if (!away) app.pause().stop(); away = true; break;
            case "run": idle(Long.parseLong(rest.isEmpty() ? "3" : rest) * 1000); break;
            case "watch": Robolectric.buildService(Watch.class).create().startCommand(0, 1); break;
            case "notification":
                for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications())
                    if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals(rest)) n.contentIntent.send();
                break;
            case "allow":
                if (rest.equals("overlay")) ShadowSettings.setCanDrawOverlays(true);
                else shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "app": {
                // No APK is installed: the package gets a fixed version 1.0, version code 1 and
                // one made-up signature.
                PackageInfo info = new PackageInfo(); info.packageName = rest; info.versionName = "1.0"; info.setLongVersionCode(1);
                info.signatures = new Signature[]{new Signature("00ff")};
                shadowOf(main.getPackageManager()).installPackage(info);
                break;
            }
            case "grant": {
                String[] grant = rest.split(" ", 2);
                Account.grant(grant[0], grant[1]);
                break;
            }
            case "consent": {
                ActivityController<Consent> consent = Robolectric.buildActivity(Consent.class,
                        new Intent().putExtra("digest", Servers.sha256(rest)));
                shadowOf(consent.get()).setCallingPackage(rest);
                consent.setup();
                System.out.println("[phone] consent for " + rest + ": " + (shadowOf(consent.get()).getResultCode() == Activity.RESULT_OK
                        ? "granted until " + shadowOf(consent.get()).getResultIntent().getLongExtra("expires", 0) : "refused"));
                break;
            }
            case "shot": {
                // Only the activity's own window is drawn, so popups and dialogs that screen lists
                // are missing from the picture, unlike a phone's screenshot.
                View root = main.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(rest)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
                break;
            }
            case "pairing": System.out.println("[fireid] pairing file " + rest + ", password " + Vendor.pairing(new File(rest))); break;
            case "queue": {
                String[] kind = (rest + " ").split(" ", 2);
                System.out.println("[fireid] queued " + Vendor.queue(kind[0], kind[1].trim()));
                break;
            }
            default:
                System.out.println("screen | tap TEXT | type N TEXT | pick FILE | auth yes|no | leave | wipe | run [SECONDS] | watch | notification TEXT"
                        + " | allow overlay|install | app PACKAGE | grant EMAIL APP | consent PACKAGE | shot FILE.png | pairing FILE.zip"
                        + " | queue check|txt [match|digits|text|private]|cabinet | quit");
        }
    }
}
