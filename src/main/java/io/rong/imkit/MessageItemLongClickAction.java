package io.rong.imkit;

import android.content.Context;

import io.rong.imkit.model.UiMessage;

/**
 * One entry of the menu a long press on a message opens: its title, which messages it is offered
 * for (the filter) and what it does.
 */
public class MessageItemLongClickAction {

    /** Whether the entry is offered for the message. */
    public interface Filter {
        boolean filter(UiMessage uiMessage);
    }

    /** What the entry does; true when it handled the message. */
    public interface MessageItemLongClickListener {
        boolean onMessageItemLongClick(Context context, UiMessage uiMessage);
    }

    private final int titleResId;
    private final String title;
    private final Filter filter;
    private final MessageItemLongClickListener listener;

    private MessageItemLongClickAction(Builder builder) {
        this.titleResId = builder.titleResId;
        this.title = builder.title;
        this.filter = builder.filter;
        this.listener = builder.listener;
    }

    public String getTitle(Context context) {
        if (titleResId != 0 && context != null) {
            return context.getString(titleResId);
        }
        return title;
    }

    /** Offered when no filter was given or the filter accepts the message. */
    public boolean filter(UiMessage uiMessage) {
        return filter == null || filter.filter(uiMessage);
    }

    public boolean onMessageItemLongClick(Context context, UiMessage uiMessage) {
        return listener != null && listener.onMessageItemLongClick(context, uiMessage);
    }

    public static class Builder {
        private int titleResId;
        private String title;
        private Filter filter;
        private MessageItemLongClickListener listener;

        public Builder titleResId(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder showFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public Builder actionListener(MessageItemLongClickListener listener) {
            this.listener = listener;
            return this;
        }

        public MessageItemLongClickAction build() {
            return new MessageItemLongClickAction(this);
        }
    }
}
