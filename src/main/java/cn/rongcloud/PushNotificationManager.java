/*
 * Starts a looping vibration for notifications, tagged as an alarm vibration.
 */
package cn.rongcloud;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Vibrator;
import android.util.Log;

public class PushNotificationManager {
    /**
     * 通知震动
     * @param context
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Log.d("PushNotificationManager","通知震动");
        // Does nothing when the vibrator service is missing or the device has no vibrator.
        if (vibrator != null) {
            if (vibrator.hasVibrator()) {
                long[] pattern = {500, 1000}; // wait 500ms, vibrate 1000ms, repeat from index 0
                // Repeat index 0 restarts the pattern from the beginning, so the vibration loops
                // until cancel is called on the vibrator.
                vibrator.vibrate(pattern, 0, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
            }
        }
    }

}
