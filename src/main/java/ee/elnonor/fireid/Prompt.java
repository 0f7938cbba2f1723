/*
 * Shows a floating overlay panel for one pending request id, with a button that hides it and a
 * button that opens Main. update posts its work to the main looper, removes a stale panel, builds
 * a new one only when every gate passes, and schedules its removal at the deadline. dismissed
 * remembers the last id acted on, so that id is not shown again. clear cancels that timeout and
 * leaves queued updates to run.
 */
package ee.elnonor.fireid;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class Prompt {
    /**
     * While true, update removes any panel and shows none.
     */
    static volatile boolean visible;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Service service; final WindowManager windowManager; View panel; String dismissed = "";
    Prompt(Service service) { this.service = service; windowManager = service.getSystemService(WindowManager.class); }
    int dp(int value) { return Math.round(service.getResources().getDisplayMetrics().density * value); }
    /**
     * removeCallbacksAndMessages(this) cancels only the pending timeout, posted with this as its
     * token. panel is nulled even if removal throws.
     */
    void clear() { handler.removeCallbacksAndMessages(this); if (panel != null) { try { windowManager.removeViewImmediate(panel); } catch (RuntimeException ignored) {} panel = null; } }
    /**
     * Unlocked means the screen is interactive and the keyguard is not locked.
     */
    boolean unlocked() { return service.getSystemService(PowerManager.class).isInteractive() && !service.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }
    void update(String id, long until) {
        handler.post(() -> {
            // A panel showing the same id on an unlocked device is kept; the panel != null test
            // below then stops a duplicate.
            if (panel != null && (visible || !id.equals(panel.getTag()) || !unlocked())) clear();
            if (panel != null || id.isEmpty() || visible || !Watch.running || !id.equals(Watch.pending)
                    || !Watch.eligible(service) || !service.getSharedPreferences("history", Context.MODE_PRIVATE).getBoolean("popup", false)
                    || !Settings.canDrawOverlays(service) || !unlocked() || SystemClock.elapsedRealtime() >= until) return;
            LinearLayout root = new LinearLayout(service); root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(18), dp(14), dp(18), dp(12)); GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF102034); background.setCornerRadius(dp(18)); root.setBackground(background);
            TextView title = new TextView(service); title.setTextColor(0xFFFFFFFF); title.setTextSize(18);
            // id needs at least eight characters; only the first eight are shown.
            title.setText("FireID   •   Новый запрос\nElnoNor   ·   " + id.substring(0, 8)); root.addView(title);
            LinearLayout row = new LinearLayout(service); root.addView(row);
            for (String label : new String[]{"Скрыть", "Открыть"}) {
                Button button = new Button(service); button.setText(label); button.setAllCaps(false);
                // Taps are dropped while another window covers the button.
                button.setFilterTouchesWhenObscured(true);
                button.setOnClickListener(view -> {
                    // Conditions are checked again at tap time: a stale id, a lock or an expired
                    // deadline just closes the panel.
                    if (!id.equals(Watch.pending) || !unlocked() || SystemClock.elapsedRealtime() >= until) { clear(); return; }
                    // Both buttons record the id, so a later update for it adds no panel.
                    dismissed = id;
                    try {
                        if (label.equals("Открыть")) service.startActivity(new Intent(service, Main.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("check", true).putExtra("popupId", id));
                    } catch (RuntimeException ignored) {
                        // If starting the activity throws, a toast points to the notification
                        // instead.
                        Toast.makeText(service, "Открой уведомление FireID", Toast.LENGTH_SHORT).show();
                    }
                    clear();
                }); row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            if (id.equals(dismissed)) return;
            // The width is the smaller of 370 dp and the screen width minus 24 dp, and the height
            // wraps its content. At density 2 on a 1080 px screen, min(740, 1032) gives 740 px.
            WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(Math.min(dp(370),
                    service.getResources().getDisplayMetrics().widthPixels - dp(24)), WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SECURE,
                    PixelFormat.TRANSLUCENT);
            parameters.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; parameters.y = dp(55);
            try { root.setTag(id); windowManager.addView(root, parameters); panel = root;
                // panel is set only after addView succeeds; the delay is the time left until the
                // deadline.
                handler.postDelayed(this::clear, this, until - SystemClock.elapsedRealtime()); } catch (RuntimeException ignored) {}
        });
    }
}
