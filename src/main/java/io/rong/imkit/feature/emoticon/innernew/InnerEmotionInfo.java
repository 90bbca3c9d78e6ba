/*
 * Data holder for one emotion, filled from JSON by Gson. Each field's annotation gives the JSON
 * key it maps to, for example the key "url" fills emotionIconUrl and "id" fills emotionId. The
 * controller and tab read it for display and removal: the URL drives image loading, and the id
 * pair drives lookup.
 */
package io.rong.imkit.feature.emoticon.innernew;

import com.google.gson.annotations.SerializedName;

public class InnerEmotionInfo {

    /**
     * Matched together with themeId by InnerEmotionController.removeEmotion, so the pair
     * identifies an entry.
     */
    @SerializedName("id")
    private int emotionId;

    @SerializedName("themeId")
    private int themeId;

    @SerializedName("name")
    private String emotionName;

    /**
     * Loaded by the tab's adapter. A null or empty value leaves the cell blank, and GIF URLs are
     * loaded as animated images.
     */
    @SerializedName("url")
    private String emotionIconUrl;

    /**
     * Stored as given. The grid sizes its cells from the tab's getImageSize instead of these
     * dimensions.
     */
    @SerializedName("width")
    private int emotionIconWidth;

    @SerializedName("height")
    private int emotionIconHeight;

    @SerializedName("fileType")
    private String emotionFileType;

    @SerializedName("keywords")
    private String emotionKeywords;

    public int getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(int emotionId) {
        this.emotionId = emotionId;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public String getEmotionName() {
        return emotionName;
    }

    public void setEmotionName(String emotionName) {
        this.emotionName = emotionName;
    }

    public String getEmotionIconUrl() {
        return emotionIconUrl;
    }

    public void setEmotionIconUrl(String emotionIconUrl) {
        this.emotionIconUrl = emotionIconUrl;
    }

    public int getEmotionIconWidth() {
        return emotionIconWidth;
    }

    public void setEmotionIconWidth(int emotionIconWidth) {
        this.emotionIconWidth = emotionIconWidth;
    }

    public int getEmotionIconHeight() {
        return emotionIconHeight;
    }

    public void setEmotionIconHeight(int emotionIconHeight) {
        this.emotionIconHeight = emotionIconHeight;
    }

    public String getEmotionFileType() {
        return emotionFileType;
    }

    public void setEmotionFileType(String emotionFileType) {
        this.emotionFileType = emotionFileType;
    }

    public String getEmotionKeywords() {
        return emotionKeywords;
    }

    public void setEmotionKeywords(String emotionKeywords) {
        this.emotionKeywords = emotionKeywords;
    }
}
