/*
 * Maps a theme list response: a total version number and a list of themes, each with a type, name,
 * icon URL, id and version. Gson annotations bind the short JSON keys to the longer field names.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmotionThemeDataListInfo {

    /**
     * The annotation names the same key as the field, so renaming the field still keeps the JSON
     * key "totalVersion".
     */
    @SerializedName("totalVersion")
    private int totalVersion;
    /**
     * Filled from the JSON key "list"; null when that key is absent.
     */
    @SerializedName("list")
    private List<EmotionThemeInfo> themeList;

    public int getTotalVersion() {
        return totalVersion;
    }

    public void setTotalVersion(int totalVersion) {
        this.totalVersion = totalVersion;
    }

    public List<EmotionThemeInfo> getThemeList() {
        return themeList;
    }

    public void setThemeList(List<EmotionThemeInfo> themeList) {
        this.themeList = themeList;
    }

    /**
     * Static nested, so Gson can build each list entry without an outer instance.
     */
    public static class EmotionThemeInfo {
        /**
         * JSON "type", "name", "iconUrl", "id" and "version" feed themeType, themeName,
         * themeIconUrl, themeId and themeVersion.
         */
        @SerializedName("type")
        private int themeType;
        @SerializedName("name")
        private String themeName;
        @SerializedName("iconUrl")
        private String themeIconUrl;
        @SerializedName("id")
        private int themeId;
        @SerializedName("version")
        private int themeVersion;

        public int getThemeId() {
            return themeId;
        }

        public void setThemeId(int themeId) {
            this.themeId = themeId;
        }

        public String getThemeName() {
            return themeName;
        }

        public void setThemeName(String themeName) {
            this.themeName = themeName;
        }

        public String getThemeIconUrl() {
            return themeIconUrl;
        }

        public void setThemeIconUrl(String themeIconUrl) {
            this.themeIconUrl = themeIconUrl;
        }

        public int getThemeVersion() {
            return themeVersion;
        }

        public void setThemeVersion(int themeVersion) {
            this.themeVersion = themeVersion;
        }

        public int getThemeType() {
            return themeType;
        }

        public void setThemeType(int themeType) {
            this.themeType = themeType;
        }
    }
}
