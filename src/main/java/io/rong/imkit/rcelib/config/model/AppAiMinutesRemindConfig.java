/*
 * Holds a single setting, schedule_filter, as an AndroidParam that pairs a text value with an
 * on/off flag.
 */
package io.rong.imkit.rcelib.config.model;

/**
 * AI 待办提醒允许的最大时长
 */
public class AppAiMinutesRemindConfig {

    private AndroidParam schedule_filter;

    public AndroidParam getSchedule_filter() {
        return schedule_filter;
    }

    public void setSchedule_filter(AndroidParam schedule_filter) {
        this.schedule_filter = schedule_filter;
    }

    /**
     * Non-static inner class, so code outside this class must create it from an enclosing
     * instance, as in config.new AndroidParam(); a constructed instance starts at "40" and
     * disabled.
     */
    public class AndroidParam {
        private String paramValue = "40";
        private boolean status;

        public String getParamValue() {
            return paramValue;
        }

        public void setParamValue(String paramValue) {
            this.paramValue = paramValue;
        }

        public boolean isEnable() {
            return status;
        }

        public void setEnable(boolean enable) {
            status = enable;
        }
    }

}
