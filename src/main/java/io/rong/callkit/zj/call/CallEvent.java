/*
 * Defines plain event objects that carry call data between components: one for a start command,
 * one wrapping the result of an SDK listener callback, and three wrapping modify, accept and
 * hang-up notices. They have public fields set only by their constructors and no behaviour. A
 * receiver reads the fields the chosen constructor filled; the rest keep their defaults.
 */
package io.rong.callkit.zj.call;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;

import io.rong.callkit.zj.SdkCallListener;
import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.imlib.model.Message;

import java.util.List;

/**
 * CallCommon 事件类
 */
public class CallEvent {


    /**
     * Carries no data; its type alone signals the event.
     */
    public static class onStartCommandEvent {
        public onStartCommandEvent() {
        }
    }

    /**
     * Each constructor sets callBack plus one group of fields, and every other field keeps its
     * Java default (null, false or 0), so a receiver may read only the fields that its constructor
     * set.
     */
    public static class sdkListenerEvent {
        public String uuid;
        public SELBEMEXView view;
        public String streamURL;
        public String streamType;
        public String viewType;
        public List<String> participants;
        public Participant participant;
        /**
         * Left false by every constructor except the (callBack, isActive, uuid) one, so an unset
         * value looks the same as an explicit false.
         */
        public boolean isActive;
        public ErrorCode error;
        public SELBEMEXCallBack callBack;
        public String description;
        /**
         * Stays 0 unless the (callBack, networkType, networkChange) constructor was used.
         */
        public int networkType;
        public SdkCallListener.ScreenChange screenChange;
        public SdkCallListener.NetworkChange networkChange;
        public SdkCallListener.PhoneStateChange phoneStateChange;
        public SdkCallListener.HomeKeyChange homeKeyChange;
        /**
         * Stays false unless the (callBack, isFrontCamera) constructor was used.
         */
        public boolean isFrontCamera;
        public CallMediaType callMediaType;
        public CallDisconnectedReason reason;
        public CallManager.DIRECTION direction;

        public sdkListenerEvent(SELBEMEXCallBack selbemexCallBack) {
            super();
            this.callBack = selbemexCallBack;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, String uuid) {
            super();
            this.callBack = callBack;
            this.uuid = uuid;
        }

        /**
         * A bare null as the second argument does not compile, because it matches several
         * two-argument overloads (String, List, Participant, CallMediaType and the listener change
         * types); cast it to the intended type. The list reference is stored as passed, so later
         * changes to the caller's list show through.
         */
        public sdkListenerEvent(SELBEMEXCallBack callBack, List<String> participants) {
            super();
            this.callBack = callBack;
            this.participants = participants;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, Participant participant) {
            super();
            this.callBack = callBack;
            this.participant = participant;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, String uuid, SELBEMEXView view) {
            super();
            this.callBack = callBack;
            this.uuid = uuid;
            this.view = view;
        }

        /**
         * Here the boolean comes before uuid, unlike the other constructors that take a uuid,
         * where uuid comes right after callBack.
         */
        public sdkListenerEvent(SELBEMEXCallBack callBack, boolean isActive, String uuid) {
            super();
            this.callBack = callBack;
            this.isActive = isActive;
            this.uuid = uuid;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, ErrorCode error, String description) {
            super();
            this.callBack = callBack;
            this.error = error;
            this.description = description;
        }

        /**
         * The three strings are taken in the order uuid, stream URL, stream type; swapping them
         * still compiles because all three are strings.
         */
        public sdkListenerEvent(SELBEMEXCallBack callBack, String uuid, String streamurl, String streamType) {
            super();
            this.callBack = callBack;
            this.uuid = uuid;
            this.streamURL = streamurl;
            this.streamType = streamType;
        }

        /**
         * Same as the (callBack, uuid, view) form, but it also records viewType.
         */
        public sdkListenerEvent(SELBEMEXCallBack callBack, String uuid, SELBEMEXView view, String viewType) {
            super();
            this.callBack = callBack;
            this.uuid = uuid;
            this.view = view;
            this.viewType = viewType;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, CallMediaType callMediaType) {
            super();
            this.callBack = callBack;
            this.callMediaType = callMediaType;
        }

        /**
         * Pairs the end reason with the call direction from CallManager.
         */
        public sdkListenerEvent(SELBEMEXCallBack callBack, CallDisconnectedReason callDisconnectedReason, CallManager.DIRECTION direction) {
            super();
            this.callBack = callBack;
            this.reason = callDisconnectedReason;
            this.direction = direction;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, SdkCallListener.PhoneStateChange phoneStateChange) {
            super();
            this.callBack = callBack;
            this.phoneStateChange = phoneStateChange;
        }

        /**
         * The raw int network type travels alongside the networkChange callback.
         */
        public sdkListenerEvent(SELBEMEXCallBack callBack, int networkType, SdkCallListener.NetworkChange networkChange) {
            super();
            this.callBack = callBack;
            this.networkType = networkType;
            this.networkChange = networkChange;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, SdkCallListener.HomeKeyChange homeKeyChange) {
            super();
            this.callBack = callBack;
            this.homeKeyChange = homeKeyChange;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, SdkCallListener.ScreenChange screenChange) {
            super();
            this.callBack = callBack;
            this.screenChange = screenChange;
        }

        public sdkListenerEvent(SELBEMEXCallBack callBack, boolean isFrontCamera) {
            super();
            this.callBack = callBack;
            this.isFrontCamera = isFrontCamera;
        }
    }

    /**
     * Wraps the received message as-is.
     */
    public static class notifyModifyEvent {
        public Message message;

        public notifyModifyEvent(Message message) {
            super();
            this.message = message;
        }
    }

    /**
     * Wraps the received message as-is, like notifyModifyEvent.
     */
    public static class notifyAcceptEvent {
        public Message message;

        public notifyAcceptEvent(Message message) {
            super();
            this.message = message;
        }
    }

    public static class notifyHangUpEvent {
        public CallDisconnectedReason reason;
        public String targetId;

        /**
         * The arguments come as targetId then reason, the reverse of the field order above.
         */
        public notifyHangUpEvent(final String targetId, final CallDisconnectedReason reason) {
            super();
            this.targetId = targetId;
            this.reason = reason;
        }
    }
}
