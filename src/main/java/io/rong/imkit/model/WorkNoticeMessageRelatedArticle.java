/*
 * Holds an immutable article entry that can cross component boundaries as a Parcelable and be
 * written out as a JSON object; both forms carry the same three strings, type, name and url.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作通知消息的相关文章（dataSourceList 的一项）：类型、名称与链接。
 */
public class WorkNoticeMessageRelatedArticle implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<WorkNoticeMessageRelatedArticle> CREATOR =
            new Parcelable.Creator<WorkNoticeMessageRelatedArticle>() {
                @Override
                public WorkNoticeMessageRelatedArticle createFromParcel(Parcel source) {
                    return new WorkNoticeMessageRelatedArticle(source);
                }

                @Override
                public WorkNoticeMessageRelatedArticle[] newArray(int size) {
                    return new WorkNoticeMessageRelatedArticle[size];
                }
            };

    private String type;
    private String name;
    private String url;

    public WorkNoticeMessageRelatedArticle(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    /**
     * Reads the strings in the order writeToParcel writes them, type then name then url; changing
     * either order without the other swaps fields.
     */
    protected WorkNoticeMessageRelatedArticle(Parcel in) {
        this.type = in.readString();
        this.name = in.readString();
        this.url = in.readString();
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.url);
    }

    /**
     * Builds a fresh object with keys type, name and url; a null field is left out, because
     * JSONObject.put removes the key for a null value.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("name", name);
        object.put("url", url);
        return object;
    }
}
