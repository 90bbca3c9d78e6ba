/*
 * Holds the robot reply interval as an AndroidParam; callers read the text value and check
 * isEnable before applying it.
 */
package io.rong.imkit.rcelib.config.model;

/**
 * 配置Model
 */
public class AppRobotConfig {

    private AndroidParam robot_send_interval; // AI应答回复间隔时间

    public AndroidParam getRobot_send_interval() {
        return robot_send_interval;
    }

    public void setRobot_send_interval(AndroidParam robot_send_interval) {
        this.robot_send_interval = robot_send_interval;
    }

    public class AndroidParam {
        /**
         * Defaults to "40" when the object is built with its constructor; the unit is not stated
         * here, so callers decide how to read it.
         */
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
