/*
 * Groups event payload classes as static nested types; each takes its data in a constructor,
 * exposes it through getters and shares no state with the others.
 */
package cn.rongcloud.rce.lib.event;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;

/**
 * 事件
 */
public class Event {

    /**
     * Carries the IM client's status enum, unlike the TopStatusService event of the same simple
     * name, which ActivityLifecycleManager builds from an int.
     */
    public static class IMConnectionStatusChangeEvent {
        private RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus;


        public IMConnectionStatusChangeEvent(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
            this.connectionStatus = connectionStatus;
        }

        public RongIMClient.ConnectionStatusListener.ConnectionStatus getConnectionStatus() {
            return connectionStatus;
        }
    }

    /**
     * Carries no data; receivers act on its type alone.
     */
    public static class ReceiveInactiveEvent {
        public ReceiveInactiveEvent() {}
    }

    /**
     * Each constructor sets only the fields it takes, so with the single-message or list-only form
     * the other getter returns null.
     */
    public static class ForwardMessageEvent {

        private Message forwardMessage;
        private ArrayList<Message> forwardMessages;

        public ForwardMessageEvent(ArrayList<Message> forwardMessages, Message forwardMessage) {
            this.forwardMessages = forwardMessages;
            this.forwardMessage = forwardMessage;
        }

        public ForwardMessageEvent(Message forwardMessage) {
            this.forwardMessage = forwardMessage;
        }

        public ForwardMessageEvent(ArrayList<Message> forwardMessages) {
            this.forwardMessages = forwardMessages;
        }

        public ArrayList<Message> getForwardMessages() {
            return forwardMessages;
        }

        public Message getForwardMessage() {
            return forwardMessage;
        }
    }

}
