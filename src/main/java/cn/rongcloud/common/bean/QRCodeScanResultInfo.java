package cn.rongcloud.common.bean;

/**
 * 个人二维码被扫描后服务端同步下来的结果，data.content 为给用户的提示文字。
 */
public class QRCodeScanResultInfo {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
