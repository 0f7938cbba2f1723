/*
 * Stand-in for the phone's clock where Robolectric's differs: SystemClock.sleep waits for real, as
 * on a phone, instead of moving Robolectric's clock on, so Watch's rounds don't age the requests
 * they receive. Set in robolectric.properties.
 */
package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class Clock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
