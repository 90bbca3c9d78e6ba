package cn.rongcloud.widget.topsnackbarspecialattention;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Decides which special-attention bar shows: one at a time, a second one waits until the first is
 * dismissed. A bar with a short or long duration is dismissed with DISMISS_EVENT_TIMEOUT when its
 * time is up; an indefinite one stays until dismissed.
 */
class SpecialAttentionSnackBarManager {

    private static final int MSG_TIMEOUT = 0;
    private static final int SHORT_DURATION_MS = 1500;
    private static final int LONG_DURATION_MS = 2750;

    interface Callback {
        void show();

        void dismiss(int event);
    }

    private static SpecialAttentionSnackBarManager instance;

    static SpecialAttentionSnackBarManager getInstance() {
        if (instance == null) {
            instance = new SpecialAttentionSnackBarManager();
        }
        return instance;
    }

    private final Object lock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_TIMEOUT) {
                handleTimeout((Record) message.obj);
                return true;
            }
            return false;
        }
    });

    private Record current;
    private Record next;

    private static class Record {
        private final WeakReference<Callback> callback;
        private int duration;

        Record(int duration, Callback callback) {
            this.callback = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean isFor(Callback callback) {
            return callback != null && this.callback.get() == callback;
        }
    }

    void show(int duration, Callback callback) {
        synchronized (lock) {
            if (isCurrentLocked(callback)) {
                // Already showing: only its duration and timeout change.
                current.duration = duration;
                handler.removeCallbacksAndMessages(current);
                scheduleTimeoutLocked(current);
                return;
            }
            if (isNextLocked(callback)) {
                next.duration = duration;
            } else {
                next = new Record(duration, callback);
            }
            if (current != null && cancelLocked(current, SpecialAttentionSnackBar.Callback.DISMISS_EVENT_CONSECUTIVE)) {
                // The current bar is going; the next one shows once it is dismissed.
                return;
            }
            current = null;
            showNextLocked();
        }
    }

    void dismiss(Callback callback, int event) {
        synchronized (lock) {
            if (isCurrentLocked(callback)) {
                cancelLocked(current, event);
            } else if (isNextLocked(callback)) {
                cancelLocked(next, event);
            }
        }
    }

    /** The bar has been hidden: the waiting one, if any, shows. */
    void onDismissed(Callback callback) {
        synchronized (lock) {
            if (isCurrentLocked(callback)) {
                current = null;
                if (next != null) {
                    showNextLocked();
                }
            }
        }
    }

    void cancelTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrentLocked(callback)) {
                handler.removeCallbacksAndMessages(current);
            }
        }
    }

    void restoreTimeout(Callback callback) {
        synchronized (lock) {
            if (isCurrentLocked(callback)) {
                scheduleTimeoutLocked(current);
            }
        }
    }

    boolean isCurrent(Callback callback) {
        synchronized (lock) {
            return isCurrentLocked(callback);
        }
    }

    boolean isCurrentOrNext(Callback callback) {
        synchronized (lock) {
            return isCurrentLocked(callback) || isNextLocked(callback);
        }
    }

    private void showNextLocked() {
        if (next != null) {
            current = next;
            next = null;
            Callback callback = current.callback.get();
            if (callback != null) {
                callback.show();
                scheduleTimeoutLocked(current);
            } else {
                current = null;
            }
        }
    }

    private boolean cancelLocked(Record record, int event) {
        Callback callback = record.callback.get();
        if (callback != null) {
            handler.removeCallbacksAndMessages(record);
            callback.dismiss(event);
            return true;
        }
        return false;
    }

    private boolean isCurrentLocked(Callback callback) {
        return current != null && current.isFor(callback);
    }

    private boolean isNextLocked(Callback callback) {
        return next != null && next.isFor(callback);
    }

    private void scheduleTimeoutLocked(Record record) {
        if (record.duration == SpecialAttentionSnackBar.LENGTH_INDEFINITE) {
            return;
        }
        int millis = record.duration > 0 ? record.duration
                : record.duration == SpecialAttentionSnackBar.LENGTH_SHORT ? SHORT_DURATION_MS : LONG_DURATION_MS;
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, record), millis);
    }

    private void handleTimeout(Record record) {
        synchronized (lock) {
            if (current == record || next == record) {
                cancelLocked(record, SpecialAttentionSnackBar.Callback.DISMISS_EVENT_TIMEOUT);
            }
        }
    }
}
