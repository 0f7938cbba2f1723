/*
 * The service that receives requests in the background. While Policy.receive allows it, it polls
 * through Link, waiting Policy.retry seconds between rounds, checks once a day (Policy.due) whether
 * the recovery code wants attention, and shows each new request as a notification and, through
 * Prompt, as a popup. pending is the id of the request that Main may answer, request the request.
 */
package ee.elnonor.fireid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

public final class Watch extends Service {
    static volatile boolean running;
    static volatile String pending;
    static volatile JSONObject request;
    Prompt prompt;

    static boolean eligible(Context c) {
        return Policy.receive(new Link(c).paired(), c.getSharedPreferences("history", Context.MODE_PRIVATE).getBoolean("lock", false));
    }

    String t(String ru, String et, String en) {
        String lang = getSharedPreferences("history", MODE_PRIVATE).getString("lang", "en");
        return "ru".equals(lang) ? ru : "et".equals(lang) ? et : en;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        startForeground(1, note(t("Жду запросы", "Ootan päringuid", "Waiting for requests"), false));
        if (!running) { running = true; prompt = new Prompt(this); new Thread(this::loop).start(); }
        return START_STICKY;
    }

    /** check true opens the pending request in Main. */
    Notification note(String text, boolean check) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("fireid", "FireID", NotificationManager.IMPORTANCE_HIGH));
        return new Notification.Builder(this, "fireid").setSmallIcon(R.drawable.shield).setContentTitle("FireID")
                .setContentText(text).setAutoCancel(check).setContentIntent(PendingIntent.getActivity(this, check ? 1 : 0,
                        new Intent(this, Main.class).putExtra("check", check), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    void loop() {
        Link link = new Link(this);
        int failures = 0;
        while (eligible(this)) {
            try {
                daily(link.prefs);
                JSONObject next = link.poll();
                failures = 0;
                if (next != null && !next.getString("id").equals(pending)) {
                    request = next; pending = next.getString("id");
                    getSystemService(NotificationManager.class).notify(2, note(t("Новый запрос", "Uus päring", "New request"), true));
                    prompt.update(pending, next.getLong("deadline"));
                }
            } catch (Exception e) { ++failures; }
            SystemClock.sleep(Policy.retry(failures) * 1000L);
        }
        running = false; prompt.clear(); stopSelf();
    }

    /** Once a day: a reminder while no recovery code is set or its remind time (seconds) passed. */
    void daily(SharedPreferences prefs) {
        long wall = System.currentTimeMillis(), uptime = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        if (!Policy.due(prefs.getLong("wall", 0), prefs.getLong("uptime", -1), prefs.getInt("boot", -1), wall, uptime, boot)) return;
        prefs.edit().putLong("wall", wall).putLong("uptime", uptime).putInt("boot", boot).apply();
        if (!prefs.getBoolean("configured", false) || wall / 1000 >= prefs.getLong("remind", 0))
            getSystemService(NotificationManager.class).notify(3, note(t("Задай код восстановления", "Sea taastekood", "Set a recovery code"), false));
    }
}
