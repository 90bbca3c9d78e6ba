/*
 * Holds the cloud-search date range as an AndroidParam with a text value and an enable flag.
 */
package io.rong.imkit.rcelib.config.model;

public class CloudSearch {

    private AndroidParam date_range;

    public AndroidParam getDate_range() {
        return date_range;
    }

    public void setDate_range(AndroidParam date_range) {
        this.date_range = date_range;
    }

    public class AndroidParam {
        /**
         * Starts null, so callers must handle a missing range before parsing it.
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
