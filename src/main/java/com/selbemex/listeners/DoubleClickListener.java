package com.selbemex.listeners;

import android.os.Handler;
import android.view.View;

/**
 * Click counter and handler belong to each instance, so each listener decides only for its own
 * clicks.
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    private long clickCount = 0;
    private static final long timeout = 400; // 双击间隔时间，可以根据需要调整

    private Handler handler = new Handler();

    @Override
    public void onClick(final View v) {
        clickCount++;
        handler.postDelayed(() -> {
            // Two clicks within 400 ms make a double click; three or more trigger neither
            // callback.
            if (clickCount == 1) {
                onSingleClick(v);
            } else if (clickCount == 2) {
                onDoubleClick(v);
            }
            // Drops the checks posted by the later clicks so the same burst is not reported again.
            handler.removeCallbacksAndMessages(null);
            clickCount = 0;
        }, timeout);
    }

    public abstract void onSingleClick(View v);
    public abstract void onDoubleClick(View v);
}
