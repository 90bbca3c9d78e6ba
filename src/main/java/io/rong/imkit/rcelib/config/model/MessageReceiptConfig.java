/*
 * Holds the read-receipt setting, client_read_receipt, as an AndroidParam with a text value and an
 * enable flag.
 */
package io.rong.imkit.rcelib.config.model;

/**
 * 配置Model
 */
public class MessageReceiptConfig {

    private AndroidParam client_read_receipt;

    public AndroidParam getClient_read_receipt() {
        return client_read_receipt;
    }

    public void setClient_read_receipt(AndroidParam client_read_receipt) {
        this.client_read_receipt = client_read_receipt;
    }

    public class AndroidParam {
        /**
         * Starts at "200" when built with the constructor; callers parse it as a number and check
         * isEnable before using it.
         */
        private String paramValue = "200";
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
