package cn.rongcloud.rce.kit.ui.util.downtime;

import android.os.CountDownTimer;

/**
 * Counts down a time on the main thread, telling the listener each second and at the end. A new
 * startDown replaces a running count.
 */
public class DownTimer {

    private static final long INTERVAL_MILLIS = 1000;

    private DownTimerListener listener;
    private CountDownTimer timer;

    public void setListener(DownTimerListener listener) {
        this.listener = listener;
    }

    public void startDown(long millis) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(millis, INTERVAL_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    listener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        timer.start();
    }
}
