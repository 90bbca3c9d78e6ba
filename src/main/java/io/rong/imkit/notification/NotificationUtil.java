/*
 * Reads the device ringer mode through one shared instance, so callers can tell whether alerts
 * should ring, vibrate or stay silent.
 */
package io.rong.imkit.notification;

import android.content.Context;
import android.media.AudioManager;

/** The phone's sound settings for alerts. */
public class NotificationUtil {

    private static final NotificationUtil INSTANCE = new NotificationUtil();

    private NotificationUtil() {
    }

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    /** AudioManager.RINGER_MODE_NORMAL, _VIBRATE or _SILENT. */
    public int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When no audio service is available, falls back to normal mode, so callers treat the
        // phone as ringing.
        return audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
    }
}
