/*
 * Plain event objects, each carrying the data of one call change: the message of an accepted call,
 * the target and reason of a hang-up, or the message of a modification.
 */
package io.rong.callkit.zj;

import io.rong.imlib.model.Message;
import io.rong.callkit.zj.call.CallDisconnectedReason;

public class CallEvent {

    // 会话接通事件
    public static class notifyAcceptEvent {
        public Message message;

        public notifyAcceptEvent(Message msg) {
            message = msg;
        }
    };

    // 会话挂断事件
    public static class notifyHangUpEvent {
        /**
         * Id of the call peer this hang-up concerns, read together with the reason the call ended.
         */
        public String targetId;
        public CallDisconnectedReason reason;

        public notifyHangUpEvent(String targetId, CallDisconnectedReason reason) {
            this.targetId = targetId;
            this.reason = reason;
        }
    };

    // 会话变更事件
    public static class notifyModifyEvent {
        public Message message;

        public notifyModifyEvent(Message msg) {
            message = msg;
        }
    };
}
