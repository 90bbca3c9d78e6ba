/*
 * Wraps one Android setting, android_search_local, which holds a parameter string and an on/off
 * flag.
 */
package io.rong.imkit.rcelib.config.model;

public class SearchConfig {
    private AndroidParam android_search_local = new AndroidParam();

    public AndroidParam getAndroid_search_local() {
        return android_search_local;
    }

    public void setAndroid_search_local(AndroidParam android_search_local) {
        this.android_search_local = android_search_local;
    }

    /**
     * The flag lives in a field named status but is read and written through isEnable and
     * setEnable. Any mapping based on field names sees status, not enable.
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

        public boolean isEnable() {
            return status;
        }

        public void setEnable(boolean enable) {
            status = enable;
        }
    }
}
