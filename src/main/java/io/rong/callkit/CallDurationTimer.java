package io.rong.callkit;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.rong.callkit.zj.call.CallDataManager;

/**
 * Counts the length of a connected call in whole seconds and shows it ("05:07", "1:02:05" from an
 * hour on). Every tick also stores the length in the current CallStartInfo, where the hang-up
 * code reads it; a length of 0 there means the call never connected.
 */
public class CallDurationTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private final TextView textView;
    private long seconds;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            seconds += interval / 1000;
            CallDataManager.getInstance().getCallStartInfo().setCallDuriation(seconds);
            show();
            handler.postDelayed(this, interval);
        }
    };

    /**
     * @param interval  ms between ticks (1000 counts seconds)
     * @param startTime the length already reached, in seconds, to continue from
     * @param textView  where the length is shown
     */
    public CallDurationTimer(long interval, long startTime, TextView textView) {
        this.interval = interval;
        this.seconds = startTime;
        this.textView = textView;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        show();
        handler.postDelayed(tick, interval);
    }

    /**
     * Stops counting; the length reached stays stored.
     */
    public void onlyStop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops counting and sets the length back to 0.
     */
    public void stopReset() {
        onlyStop();
        seconds = 0;
        CallDataManager.getInstance().getCallStartInfo().setCallDuriation(0);
    }

    private void show() {
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(format(seconds));
        }
    }

    static String format(long seconds) {
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format("%02d:%02d", (seconds % 3600) / 60, seconds % 60);
    }
}
