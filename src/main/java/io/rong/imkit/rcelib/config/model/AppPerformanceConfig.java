/*
 * Wraps one switch, ios_performance_open, as an AndroidParam with a text value and an enable flag.
 */
package io.rong.imkit.rcelib.config.model;

public class AppPerformanceConfig {

    private AndroidParam ios_performance_open;

    /**
     * The getter spells "ios" in lowercase while the setter uses "Ios", so callers must use each
     * exact name.
     */
    public AndroidParam getios_performance_open() {
        return ios_performance_open;
    }

    public void setIos_performance_open(AndroidParam ios_performance_open) {
        this.ios_performance_open = ios_performance_open;
    }

    public class AndroidParam {
        /**
         * Starts null; only setParamValue or deserialized data fills it.
         */
        private String paramValue;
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
