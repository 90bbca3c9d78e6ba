/*
 * Holds the request data for uploading a favorite, with camelCase fields mapped to snake_case JSON
 * keys through SerializedName. Each String starts as "" and sourceType starts as 0, so an instance
 * that is only partly set still has a non-null value in every field. Gson leaves out null fields
 * by default, so these defaults keep every key in the output unless a setter stores null.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

public class FavoritesUploadFileInfo {
    @SerializedName("sender_id")
    private String senderId = "";
    @SerializedName("source_type")
    private int sourceType = 0;
    @SerializedName("target_id")
    private String targetId = "";
    @SerializedName("content_id")
    private String contentId = "";
    /**
     * The url and content fields carry no annotation, so Gson writes them under their own names.
     */
    private String url = "";
    private String content = "";

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSenderId() {
        return senderId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
