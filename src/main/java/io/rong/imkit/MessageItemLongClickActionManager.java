package io.rong.imkit;

import io.rong.imkit.model.UiMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The entries of the message long-press menu, in the order they are shown. */
public class MessageItemLongClickActionManager {

    private final List<MessageItemLongClickAction> actions = new CopyOnWriteArrayList<>();

    private static class Holder {
        private static final MessageItemLongClickActionManager INSTANCE = new MessageItemLongClickActionManager();
    }

    public static MessageItemLongClickActionManager getInstance() {
        return Holder.INSTANCE;
    }

    private MessageItemLongClickActionManager() {
    }

    /** The live list: changes to it change the menu. */
    public List<MessageItemLongClickAction> getMessageItemLongClickActions() {
        return actions;
    }

    public void addMessageItemLongClickAction(MessageItemLongClickAction action) {
        addMessageItemLongClickAction(action, actions.size());
    }

    /** Puts the entry at the position (clamped to the list); an entry already there moves. */
    public void addMessageItemLongClickAction(MessageItemLongClickAction action, int position) {
        if (action == null) {
            return;
        }
        actions.remove(action);
        actions.add(Math.max(0, Math.min(position, actions.size())), action);
    }

    public void removeMessageItemLongClickAction(MessageItemLongClickAction action) {
        actions.remove(action);
    }

    /** The entries offered for the message. */
    public List<MessageItemLongClickAction> getMessageItemLongClickActions(UiMessage uiMessage) {
        List<MessageItemLongClickAction> offered = new ArrayList<>();
        for (MessageItemLongClickAction action : actions) {
            if (action.filter(uiMessage)) {
                offered.add(action);
            }
        }
        return offered;
    }
}
