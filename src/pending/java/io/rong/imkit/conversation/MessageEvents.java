package io.rong.imkit.conversation;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RecallNotificationMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What happens to messages through the kit's sending and storage calls (IMCenter and RongIM report
 * here), for the open conversation screens: a message stored and about to go out (or inserted), a
 * change of its state (sent, failed, cancelled, uploaded), upload progress, deletions, recalls and
 * clearing. Listeners are called on the main thread.
 */
public final class MessageEvents {

    public interface Listener {
        /** Stored with its id: sending starts, or it was inserted. */
        void onMessageAttached(Message message);

        /** Its sent status or content changed (sent, failed, cancelled; the media uploaded). */
        void onMessageChanged(Message message);

        /** Upload progress of a media message, in percent. */
        void onMessageProgress(Message message, int progress);

        void onMessagesDeleted(Conversation.ConversationType type, String targetId, int[] messageIds);

        /** The message was recalled; its content is now the recall notice. */
        void onMessageRecalled(Message message, RecallNotificationMessage notice);

        void onMessagesCleared(Conversation.ConversationType type, String targetId);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MessageEvents() {
    }

    public static void addListener(Listener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void attached(final Message message) {
        run(() -> {
            for (Listener listener : LISTENERS) {
                listener.onMessageAttached(message);
            }
        });
    }

    public static void changed(final Message message) {
        run(() -> {
            for (Listener listener : LISTENERS) {
                listener.onMessageChanged(message);
            }
        });
    }

    public static void progress(final Message message, final int progress) {
        run(() -> {
            for (Listener listener : LISTENERS) {
                listener.onMessageProgress(message, progress);
            }
        });
    }

    public static void deleted(final Conversation.ConversationType type, final String targetId, final int[] messageIds) {
        run(() -> {
            for (Listener listener : LISTENERS) {
                listener.onMessagesDeleted(type, targetId, messageIds);
            }
        });
    }

    public static void recalled(final Message message, final RecallNotificationMessage notice) {
        run(() -> {
            for (Listener listener : LISTENERS) {
                listener.onMessageRecalled(message, notice);
            }
        });
    }

    public static void cleared(final Conversation.ConversationType type, final String targetId) {
        run(() -> {
            for (Listener listener : LISTENERS) {
                listener.onMessagesCleared(type, targetId);
            }
        });
    }

    private static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
