package cn.rongcloud.widget.topsnackbarspecialattention;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 特别关注提醒条的调度：同一时刻只显示一条，新的一条排在其后，显示中的一条先以 CONSECUTIVE 事件收起。
 * 带时长的提醒条在手指离开后（restoreTimeout）开始计时，到时以 TIMEOUT 事件收起；按住时（cancelTimeout）暂停计时。
 */
class SpecialAttentionSnackBarManager {

    interface Callback {
        void show();

        void dismiss(int event);
    }

    private static final int MSG_TIMEOUT = 0;
    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;

    private static SpecialAttentionSnackBarManager instance;

    private final Object lock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_TIMEOUT) {
                handleTimeout((SnackBarRecord) message.obj);
                return true;
            }
            return false;
        }
    });

    private SnackBarRecord currentSnackBar;
    private SnackBarRecord nextSnackBar;

    static SpecialAttentionSnackBarManager getInstance() {
        if (instance == null) {
            instance = new SpecialAttentionSnackBarManager();
        }
        return instance;
    }

    private SpecialAttentionSnackBarManager() {
    }

    void show(int duration, Callback callback) {
        synchronized (lock) {
            if (isCurrentSnackBarLocked(callback)) {
                // Already showing: only the duration changes, and a running timeout starts over.
                currentSnackBar.duration = duration;
                handler.removeCallbacksAndMessages(currentSnackBar);
                if (currentSnackBar.paused) {
                    return;
                }
                scheduleTimeoutLocked(currentSnackBar);
                return;
            } else if (isNextSnackBarLocked(callback)) {
                nextSnackBar.duration = duration;
            } else {
                nextSnackBar = new SnackBarRecord(duration, callback);
            }
            if (currentSnackBar != null
                    && cancelSnackBarLocked(currentSnackBar, SpecialAttentionSnackBar.Callback.DISMISS_EVENT_CONSECUTIVE)) {
                // The shown one goes first; the next shows once it is dismissed.
                return;
            }
            currentSnackBar = null;
            showNextSnackBarLocked();
        }
    }

    void dismiss(Callback callback, int event) {
        synchronized (lock) {
            if (isCurrentSnackBarLocked(callback)) {
                cancelSnackBarLocked(currentSnackBar, event);
            } else if (isNextSnackBarLocked(callback)) {
                cancelSnackBarLocked(nextSnackBar, event);
            }
        }
    }

    /** The shown one has been hidden: the next one, if any, shows. */
    void onDismissed(Callback callback) {
        synchronized (lock) {
            if (isCurrentSnackBarLocked(callback)) {
                currentSnackBar = null;
                if (nextSnackBar != null) {
                    showNextSnackBarLocked();
                }
            }
        }
    }

    void cancelTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrentSnackBarLocked(callback) && !currentSnackBar.paused) {
                currentSnackBar.paused = true;
                handler.removeCallbacksAndMessages(currentSnackBar);
            }
        }
    }

    void restoreTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrentSnackBarLocked(callback) && currentSnackBar.paused) {
                currentSnackBar.paused = false;
                scheduleTimeoutLocked(currentSnackBar);
            }
        }
    }

    boolean isCurrent(Callback callback) {
        synchronized (lock) {
            return isCurrentSnackBarLocked(callback);
        }
    }

    boolean isCurrentOrNext(Callback callback) {
        synchronized (lock) {
            return isCurrentSnackBarLocked(callback) || isNextSnackBarLocked(callback);
        }
    }

    private void showNextSnackBarLocked() {
        if (nextSnackBar != null) {
            currentSnackBar = nextSnackBar;
            nextSnackBar = null;
            Callback callback = currentSnackBar.callback.get();
            if (callback != null) {
                callback.show();
            } else {
                // Its owner is gone: nothing to show.
                currentSnackBar = null;
            }
        }
    }

    private boolean cancelSnackBarLocked(SnackBarRecord record, int event) {
        Callback callback = record.callback.get();
        if (callback != null) {
            handler.removeCallbacksAndMessages(record);
            callback.dismiss(event);
            return true;
        }
        return false;
    }

    private boolean isCurrentSnackBarLocked(Callback callback) {
        return currentSnackBar != null && currentSnackBar.isSnackBar(callback);
    }

    private boolean isNextSnackBarLocked(Callback callback) {
        return nextSnackBar != null && nextSnackBar.isSnackBar(callback);
    }

    private void scheduleTimeoutLocked(SnackBarRecord record) {
        if (record.duration == SpecialAttentionSnackBar.LENGTH_INDEFINITE) {
            return;
        }
        int durationMs = LONG_DURATION_MS;
        if (record.duration > 0) {
            durationMs = record.duration;
        } else if (record.duration == SpecialAttentionSnackBar.LENGTH_SHORT) {
            durationMs = SHORT_DURATION_MS;
        }
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, record), durationMs);
    }

    private void handleTimeout(SnackBarRecord record) {
        synchronized (lock) {
            if (currentSnackBar == record || nextSnackBar == record) {
                cancelSnackBarLocked(record, SpecialAttentionSnackBar.Callback.DISMISS_EVENT_TIMEOUT);
            }
        }
    }

    private static class SnackBarRecord {
        final WeakReference<Callback> callback;
        int duration;
        boolean paused;

        SnackBarRecord(int duration, Callback callback) {
            this.callback = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean isSnackBar(Callback callback) {
            return callback != null && this.callback.get() == callback;
        }
    }
}
