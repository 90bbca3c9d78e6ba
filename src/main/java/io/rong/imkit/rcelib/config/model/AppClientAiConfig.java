/*
 * Groups three document-summary settings, each an AndroidParam holding a text value and an enable
 * flag. Each value stays a String, so callers parse page counts or timeouts themselves and decide
 * how to split the file-type list.
 */
package io.rong.imkit.rcelib.config.model;

/**
 * AI摘要相关配置
 */
public class AppClientAiConfig {

    /**
     * 单次摘要文档页数
     */
    private AndroidParam doc_summary_maxcount;
    /**
     * 单次摘要文档超时时长
     */
    private AndroidParam doc_summary_timeout;
    /**
     * 支持AI摘要的文件类型
     */
    private AndroidParam doc_summary_filetype;

    public AndroidParam getDoc_summary_maxcount() {
        return doc_summary_maxcount;
    }

    public void setDoc_summary_maxcount(AndroidParam doc_summary_maxcount) {
        this.doc_summary_maxcount = doc_summary_maxcount;
    }

    public AndroidParam getDoc_summary_timeout() {
        return doc_summary_timeout;
    }

    public void setDoc_summary_timeout(AndroidParam doc_summary_timeout) {
        this.doc_summary_timeout = doc_summary_timeout;
    }

    public AndroidParam getDoc_summary_filetype() {
        return doc_summary_filetype;
    }

    public void setDoc_summary_filetype(AndroidParam doc_summary_filetype) {
        this.doc_summary_filetype = doc_summary_filetype;
    }


    /**
     * Each of the three fields has its own instance; one made by the constructor starts with value
     * "40" and status false, so the setting reads as off until setEnable(true) is called.
     */
    public class AndroidParam {
        private boolean status;
        private String paramValue = "40";

        public String getParamValue() {
            return paramValue;
        }

        public void setParamValue(String paramValue) {
            this.paramValue = paramValue;
        }

        /**
         * Reads the status field; the accessor pair names the property "enable", not "status".
         */
        public boolean isEnable() {
            return status;
        }

        public void setEnable(boolean enable) {
            status = enable;
        }
    }

}
