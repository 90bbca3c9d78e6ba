/*
 * Models a version check response: version name and code, download link, release notes and their
 * format, a force-upgrade flag, platform, creation time and a cache-clearing flag. Gson
 * annotations accept both camelCase and snake_case keys for most fields. Creation time and the
 * clear-cache flag are untyped Object fields, so JSON strings, numbers or booleans all load. Their
 * accessors normalise these values: creation time to a String, and the flag to a boolean or to
 * 1/0.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * AppVersion接口返回数据包装
 *
 */
public class AppVersionInfo implements Serializable {
    /**
     * 序列化id（字段增减后可修改）
     */
    private static final long serialVersionUID = -7416834140332756515L;

    /**
     * 版本名
     */
    @SerializedName(alternate = "version_name", value = "versionName")
    private String versionName;

    /**
     * 版本号
     */
    @SerializedName(alternate = "version_code", value = "versionCode")
    private int versionCode;

    /**
     * app下载地址
     */
    @SerializedName(alternate = "download_url", value = "downloadUrl")
    private String downloadUrl;

    /**
     * app更新内容
     */
    @SerializedName(alternate = "release_note", value = "releaseNote")
    private String releaseNote;

    /**
     * app更新内容格式类型：plain/html  html时需要用到H5进行展示
     */
    @SerializedName(alternate = "release_note_type", value = "releaseNoteType")
    private String releaseNoteType;

    /**
     * 是否强制更新而不可以取消
     */
    @SerializedName(alternate = "force_upgrade", value = "forceUpgrade")
    private int forceUpgrade;

    /**
     * APP 操作系统类型;android：Android;ios：iOS
     */
    private String platform;

    /**
     * 当版本升级后要清楚缓存（进行首次启动处理）
     */
    @SerializedName(alternate = {"flush_cache", "clear_cache"}, value = "clearCache")
    private Object clearCache;

    /**
     * Accepts "createTime" or "create_dt"; being an Object, it takes a string or a number from the
     * JSON without failing.
     */
    @SerializedName(alternate = "create_dt", value = "createTime")
    private Object createTime;

    public AppVersionInfo() {

    }

    public int getForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(int forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public String getReleaseNoteType() {
        return releaseNoteType;
    }

    public void setReleaseNoteType(String releaseNoteType) {
        this.releaseNoteType = releaseNoteType;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Returns null when no creation time was loaded, otherwise the value's toString, so a numeric
     * JSON value comes back in Number's text form.
     */
    public String getCreateDt() {
        if (createTime == null) {
            return null;
        }
        return String.valueOf(createTime);
    }

    /**
     * Stores a String, so getCreateDt returns it unchanged.
     */
    public void setCreateDt(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Derived from isClearCache, so a stored true, 1 or "1" all read as 1.
     */
    public int getFlush_cache() {
        return isClearCache() ? 1 : 0;
    }

    /**
     * Only the value 1 stores true; 0, 2 or -1 all store false.
     */
    public void setFlush_cache(int flush_cache) {
        this.clearCache = flush_cache == 1;
    }

    /**
     * {@link #clearCache} 为1 或者 true时，表示要清除缓存
     */
    public boolean isClearCache() {
        // A missing flag means no cache clear.
        if (clearCache == null) {
            return false;
        }
        if (clearCache instanceof Boolean) {
            return (boolean) clearCache;
        } else if (clearCache instanceof Number) {
            // Any non-zero integer part counts as true: 1 or 2 gives true, but 0.5 truncates to 0
            // and gives false.
            return ((Number) clearCache).intValue() != 0;
        } else {
            // Other types go through their text: "TRUE" and "1" give true, while "1.0" or "yes"
            // give false.
            return "true".equalsIgnoreCase(String.valueOf(clearCache)) || "1".equals(String.valueOf(clearCache));
        }
    }

    /**
     * Null is allowed and reads back as false from isClearCache.
     */
    public void setClearCache(Boolean clearLocalLogs) {
        this.clearCache = clearLocalLogs;
    }

    /**
     * Prints the raw clearCache and createTime objects, not their normalised forms.
     */
    @Override
    public String toString() {
        return "AppVersionInfo{" +
                "versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", releaseNote='" + releaseNote + '\'' +
                ", releaseNoteType='" + releaseNoteType + '\'' +
                ", forceUpgrade=" + forceUpgrade +
                ", platform='" + platform + '\'' +
                ", createTime='" + createTime + '\'' +
                ", clearCache=" + clearCache +
                '}';
    }
}
