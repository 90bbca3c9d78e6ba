/*
 * Holds an enable flag, a single url and a urls list.
 */
package io.rong.imkit.rcelib.config.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.rcelib.UrlHelper;

import java.util.List;

public class Work {
    private boolean enable;
    private String url;

    @SerializedName("urls")
    private List<String> urls;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Prefers the string UrlHelper.getConfigUrl derives from urls. Only when that is null or empty
     * does it fall back to the url field, which may itself be null.
     */
    public String getUrl() {
        if (TextUtils.isEmpty(UrlHelper.getConfigUrl(urls))) {
            return url;
        }
        return UrlHelper.getConfigUrl(urls);
    }
}
