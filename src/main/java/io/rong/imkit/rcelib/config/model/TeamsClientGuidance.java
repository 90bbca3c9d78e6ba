/*
 * Groups five Android guidance entries, each an AndroidParam holding a parameter string and an
 * on/off flag stored in status. Every field starts with its own instance. Every getter returns a
 * new instance when the field is null, so callers always get an object.
 */
package io.rong.imkit.rcelib.config.model;

public class TeamsClientGuidance {

    private AndroidParam android_doc_send = new AndroidParam();
    private AndroidParam android_doc_create = new AndroidParam();

    private AndroidParam android_task = new AndroidParam();

    private AndroidParam android_more = new AndroidParam();
    private AndroidParam android_my = new AndroidParam();


    public AndroidParam getAndroid_doc_send() {
        if (android_doc_send != null) {
            return android_doc_send;
        }
        // The fallback instance is not assigned back to the field, so changes made to it are lost,
        // and its flag reads false.
        return new AndroidParam();
    }


    public AndroidParam getAndroid_doc_create() {
        if (android_doc_create != null) {
            return android_doc_create;
        }
        return new AndroidParam();
    }

    public AndroidParam getAndroid_task() {
        if (android_task != null) {
            return android_task;
        }
        return new AndroidParam();
    }

    public AndroidParam getAndroid_more() {
        if (android_more != null) {
            return android_more;
        }
        return new AndroidParam();
    }

    /**
     * Reads the android_my field. There is no field named drawer, so this getter's value comes
     * from whatever fills android_my.
     */
    public AndroidParam getAndroid_drawer() {
        if (android_my != null) {
            return android_my;
        }
        return new AndroidParam();
    }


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
