/*
 * Bundles the outcome of a speech-to-text conversion for listeners: the stored conversion record,
 * the UI message it belongs to, and a success flag. All three values are set once in the
 * constructor and only read afterwards.
 */
package io.rong.imkit.rcelib.event;

import cn.rongcloud.common.bean.SpeechToTextDbInfo;

import io.rong.imkit.model.UiMessage;

public class SpeechToTextEvent {
    private SpeechToTextDbInfo speechTextInfo;
    private UiMessage uiMessage;
    private boolean isSuccess;

    public SpeechToTextEvent(SpeechToTextDbInfo speechText, UiMessage uiMessage, boolean isSuccess) {
        this.speechTextInfo = speechText;
        this.uiMessage = uiMessage;
        this.isSuccess = isSuccess;
    }

    public SpeechToTextDbInfo getSpeechTextInfo() {
        return speechTextInfo;
    }

    public UiMessage getUiMessage() {
        return uiMessage;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
