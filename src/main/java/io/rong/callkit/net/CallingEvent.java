/*
 * Holds the EventBus event classes for calling features; CallingQualityFeedbackRules pairs
 * BaseEvent's success flag with the feedback rules, which CallTask sets after construction.
 */
package io.rong.callkit.net;

import cn.rongcloud.common.event.BaseEvent;

import io.rong.imkit.model.MeetingFeedbackRulesInfo;

public class CallingEvent {
    public static class CallingQualityFeedbackRules extends BaseEvent {

        private MeetingFeedbackRulesInfo rulesInfo;

        /**
         * Failure form that passes an error code and message to BaseEvent.
         */
        public CallingQualityFeedbackRules(boolean isSuccess, int errorCode, String errorMsg) {
            super(isSuccess, errorCode, errorMsg);
        }

        public CallingQualityFeedbackRules(boolean isSuccess) {
            super(isSuccess);
        }

        public MeetingFeedbackRulesInfo getRulesInfo() {
            return rulesInfo;
        }

        public void setRulesInfo(MeetingFeedbackRulesInfo rulesInfo) {
            this.rulesInfo = rulesInfo;
        }
    }
}
