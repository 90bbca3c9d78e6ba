package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One data source (related article) of an assistant work notice: its type ("knowledge" sources
 * are not opened), the name shown and the url it opens. Carried by Parcel and as JSON.
 */
public class WorkNoticeMessageRelatedArticle implements Parcelable {
    private String type;
    private String name;
    private String url;

    public WorkNoticeMessageRelatedArticle(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    protected WorkNoticeMessageRelatedArticle(Parcel in) {
        type = in.readString();
        name = in.readString();
        url = in.readString();
    }

    public static final Creator<WorkNoticeMessageRelatedArticle> CREATOR = new Creator<WorkNoticeMessageRelatedArticle>() {
        @Override
        public WorkNoticeMessageRelatedArticle createFromParcel(Parcel in) {
            return new WorkNoticeMessageRelatedArticle(in);
        }

        @Override
        public WorkNoticeMessageRelatedArticle[] newArray(int size) {
            return new WorkNoticeMessageRelatedArticle[size];
        }
    };

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The same keys the message's decode reads: type, name, url.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("name", name);
        jsonObject.put("url", url);
        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
