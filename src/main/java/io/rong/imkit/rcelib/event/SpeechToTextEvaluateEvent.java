/*
 * Holds one message uid, fixed at construction, as the only payload of a speech-to-text evaluation
 * event.
 */
package io.rong.imkit.rcelib.event;

public class SpeechToTextEvaluateEvent {
    private String messageUid;

    public SpeechToTextEvaluateEvent(String messageUid) {
        this.messageUid = messageUid;
    }

    public String getMessageUid() {
        return messageUid;
    }
}
