/*
 * Carries the fields of a favorites upload request as a Gson-mapped bean: setters fill it, getters
 * read it back, and Gson maps four of the fields to snake_case keys while url and content keep
 * their Java names. It holds no logic beyond plain field access.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

public class FavoritesUploadFileInfo {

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

    /**
     * Every String field starts as "" rather than null, so Gson, which skips null fields by
     * default, writes each key even when its setter was never called.
     */
    @SerializedName("sender_id")
    private String senderId = "";//发送者

    @SerializedName("source_type")
    private int sourceType = 0;  //发送类型:0.和A会话(单聊消息)时来源用户id, 1:和A会话(群聊消息)时来源群id, 2:系统会话时来源A的uid

    @SerializedName("target_id")
    private String targetId = "";  //(域名)接收者

    @SerializedName("content_id")
    private String contentId = "";  //文件/图片文件id

    private String url = "";

    private String content = "";  //文本时存文本, 音频存时长(s),图片时存宽高(像素)

}
