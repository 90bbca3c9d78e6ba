/*
 * Event that passes a success flag, and optionally a request code and message, straight on to
 * BaseEvent and keeps no state of its own.
 */
package io.rong.imkit.event.actionevent;

import cn.rongcloud.common.event.BaseEvent;

public class ReportVideoQualityFeedbackDataEvent extends BaseEvent {
    public ReportVideoQualityFeedbackDataEvent(boolean isSuccess, int requestCode, String message) {
        super(isSuccess, requestCode, message);
    }

    public ReportVideoQualityFeedbackDataEvent(boolean isSuccess) {
        super(isSuccess);
    }
}
