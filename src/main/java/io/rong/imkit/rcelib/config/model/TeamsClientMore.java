/*
 * Wraps the android_more setting: a parameter string with an on/off flag stored in status.
 */
package io.rong.imkit.rcelib.config.model;

public class TeamsClientMore {

    private AndroidMore android_more = new AndroidMore();

    public AndroidMore getAndroid_more() {
        // Returns a new AndroidMore, not stored in the field, when the field is null. Callers get
        // an object whose flag reads false, but changes to it are not kept.
        return android_more == null ? new AndroidMore() : android_more;
    }

    public void setAndroid_more(AndroidMore android_more) {
        this.android_more = android_more;
    }

    public class AndroidMore {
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
