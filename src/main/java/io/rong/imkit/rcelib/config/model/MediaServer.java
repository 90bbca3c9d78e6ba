/*
 * Media upload and download settings from the config list. URL lists are stored as lists and
 * returned as one string through UrlHelper.getConfigUrl, except the second upload list, which is
 * returned as the list itself. The integer type code becomes a ServerType through a lookup that
 * falls back to NONE.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.rcelib.UrlHelper;

import java.util.List;

/**
 * config_list里面的媒体接口
 */
public class MediaServer {

    @SerializedName("max_file_size")
    private int maxSize; // 最大文件大小(M,由后台配置)
    @SerializedName("upload_urls")
    private List<String> uploadUrls; // 云乐享上传地址
    @SerializedName("yunchuang_upload_urls")
    private List<String> yunchuangUploadUrls; // 音视频上传地址
    @SerializedName("download_urls")
    private List<String> downloadUrls; // 下载地址
    /**
     * {@link ServerType}
     */
    private int type; // 服务类型，用来判断上传方式 0-七牛   1-私有云存储（IM音视频或其它）

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getUploadUrls() {
        // Delegates to UrlHelper.getConfigUrl, so the result depends on that helper, including
        // when uploadUrls is null.
        return UrlHelper.getConfigUrl(uploadUrls);
    }

    public ServerType getType() {
        // Maps the stored code through ServerType.valueOf(int): 1 gives PRIVATE, 5 gives NONE, and
        // an unset field keeps the int default 0 and so gives QINIU.
        return ServerType.valueOf(type);
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDownloadUrls() {
        return UrlHelper.getConfigUrl(downloadUrls);
    }

    public List<String> getYunchuangUploadUrls() {
        return yunchuangUploadUrls;
    }

    public void setYunchuangUploadUrls(List<String> yunchuangUploadUrls) {
        this.yunchuangUploadUrls = yunchuangUploadUrls;
    }

    public void setUploadUrls(List<String> uploadUrls) {
        this.uploadUrls = uploadUrls;
    }

    public void setDownloadUrls(List<String> downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    public enum ServerType {
        QINIU(0), PRIVATE(1), RCX(2), NONE(3);

        private int type;

        ServerType(int value) {
            type = value;
        }

        public int getType() {
            return type;
        }

        /**
         * Overloads the enum's built-in valueOf(String) with an int lookup that scans values() in
         * order. It never throws and returns NONE for any code not in 0 to 3.
         */
        public static ServerType valueOf(int value) {
            for (ServerType type : values()) {
                if (value == type.getType()) {
                    return type;
                }
            }
            return NONE;
        }
    }

}
