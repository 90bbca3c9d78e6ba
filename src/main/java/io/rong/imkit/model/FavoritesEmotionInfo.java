package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A sticker the user added to favourites (/fav emotions), as the server sends it and
 * t_favorites_emotion stores it.
 */
public class FavoritesEmotionInfo {

    private String uid;
    @SerializedName("fav_content")
    private FavoritesEmotionContentInfo content;
    @SerializedName("search_content")
    private String searchContent;
    private String scope;
    private String type;
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;
    @SerializedName("emotion_id")
    private long emotionId;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public FavoritesEmotionContentInfo getContent() {
        return content;
    }

    public void setContent(FavoritesEmotionContentInfo content) {
        this.content = content;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCreateDt() {
        return createDt;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }

    public long getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(long emotionId) {
        this.emotionId = emotionId;
    }
}
