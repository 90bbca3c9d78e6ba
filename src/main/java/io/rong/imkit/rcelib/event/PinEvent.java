/*
 * Defines the event objects passed between pin features, one nested class per kind of change. Each
 * holds only what a listener needs: one pin uid for comment, delete, cancel and info changes, a
 * list of uids for confirm-all, the whole PinMessageInfo for a sent pin, and integer state or
 * progress for file copy and attachment transfers. PinUserInfoChangeEvent has no fields, so its
 * type alone is the signal.
 */
package io.rong.imkit.rcelib.event;

import io.rong.imkit.model.PinMessageInfo;

import java.util.List;

public class PinEvent {


    /**
     * Empty by design: receiving an instance of this type is the whole message.
     */
    public static class PinUserInfoChangeEvent{

    }


    public static class PinFileCopyEvent{
        private int state;

        public PinFileCopyEvent(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
    /**
     * There is no constructor taking values, so state and progress both start at 0 until the
     * setters are called.
     */
    public static class PinAttachEvent{
        private int state;
        private int progress;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }

    public static class PinCommentChangeEvent{
        private String pinUid;

        public PinCommentChangeEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    public static class PinDeleteEvent{
        private String pinUid;

        public PinDeleteEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    public static class PinCancelEvent{
        private String pinUid;

        public PinCancelEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }

    public static class PinSentEvent{
        private PinMessageInfo pinMessageInfo;

        public PinSentEvent(PinMessageInfo pinMessageInfo) {
            this.pinMessageInfo = pinMessageInfo;
        }

        public PinMessageInfo getPinMessageInfo() {
            return pinMessageInfo;
        }
    }

    /**
     * The list reference is stored as given, so later changes to it by the sender are visible
     * through getPinUids.
     */
    public static class PinConfirmAllEvent{
        private List<String> pinUids;

        public PinConfirmAllEvent(List<String> pinUids) {
            this.pinUids = pinUids;
        }

        public List<String> getPinUids() {
            return pinUids;
        }
    }

    public static class PinMessageInfoEvent{
        private String pinUid;

        public PinMessageInfoEvent(String pinUid) {
            this.pinUid = pinUid;
        }

        public String getPinUid() {
            return pinUid;
        }
    }


}
