/*
 * Carries three upper limits used when linking schedules, booking meeting rooms and picking
 * contacts. Each limit is an AndroidParam whose text value must be parsed by the caller, gated by
 * its own enable flag.
 */
package io.rong.imkit.rcelib.config.model;

import java.io.Serializable;

/**
 * 配置Model
 */
public class AppClientScheduleConfig implements Serializable {

    /**
     * 最多关联多少日程
     */
    private AndroidParam schedule_max;
    /**
     * 预定多少会议室
     */
    private AndroidParam rmeeting_max;
    /**
     * 最多选多少联系人
     */
    private AndroidParam cmeeting_max;

    public AndroidParam getSchedule_max() {
        return schedule_max;
    }

    public void setSchedule_max(AndroidParam schedule_max) {
        this.schedule_max = schedule_max;
    }

    public AndroidParam getRmeeting_max() {
        return rmeeting_max;
    }

    public void setRmeeting_max(AndroidParam rmeeting_max) {
        this.rmeeting_max = rmeeting_max;
    }

    public AndroidParam getCmeeting_max() {
        return cmeeting_max;
    }

    public void setCmeeting_max(AndroidParam cmeeting_max) {
        this.cmeeting_max = cmeeting_max;
    }

    /**
     * Unlike several sibling configs, paramValue has no default here, so an unset limit reads as
     * null and must be null-checked before it is parsed into a number.
     */
    public class AndroidParam {
        private String paramValue;
        private boolean status;

        public String getParamValue() {
            return paramValue;
        }

        public void setParamValue(String paramValue) {
            this.paramValue = paramValue;
        }

        /**
         * Returns status, which is false unless setEnable(true) has been called or data has set
         * it.
         */
        public boolean isEnable() {
            return status;
        }

        public void setEnable(boolean enable) {
            status = enable;
        }
    }

}
