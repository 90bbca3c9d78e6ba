/*
 * Holds the Android receipt endpoint setting as an AndroidParam, whose text value is a URL, plus
 * an enable flag. The getter never returns null.
 */
package io.rong.imkit.rcelib.config.model;

public class PushReceiptConfig {

    private AndroidParam android_receipt_api;

    public AndroidParam getAndroid_receipt_api() {
        // When nothing is set, returns a fresh AndroidParam with an empty value and status false.
        // It is not stored, so each call gives a new object and changes made to it are lost.
        if(android_receipt_api==null){
            return new AndroidParam();
        }
        return android_receipt_api;
    }

    public void setAndroid_receipt_api(AndroidParam android_receipt_api) {
        this.android_receipt_api = android_receipt_api;
    }

    public class AndroidParam {
        private String paramValue=""; // url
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
