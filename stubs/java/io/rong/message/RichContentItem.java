/*
 * Stands in for the IM client SDK (not served): one article of a public-service rich-content message.
 * JSON: "title", "digest", "picurl", "url".
 */
package io.rong.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

import org.json.JSONObject;

public class RichContentItem implements Parcelable {

    private String title;
    private String digest;
    private String imageUrl;
    private String url;

    public RichContentItem(JSONObject json) {
        title = json.optString("title");
        digest = json.optString("digest");
        imageUrl = json.optString("picurl");
        url = json.optString("url");
    }

    public RichContentItem(Parcel in) {
        title = ParcelUtils.readFromParcel(in);
        digest = ParcelUtils.readFromParcel(in);
        imageUrl = ParcelUtils.readFromParcel(in);
        url = ParcelUtils.readFromParcel(in);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "title", title);
        ContentJson.put(json, "digest", digest);
        ContentJson.put(json, "picurl", imageUrl);
        ContentJson.put(json, "url", url);
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getDigest() {
        return digest;
    }

    public String getImageUrl() {
        return imageUrl;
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
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, digest);
        ParcelUtils.writeToParcel(dest, imageUrl);
        ParcelUtils.writeToParcel(dest, url);
    }

    public static final Creator<RichContentItem> CREATOR = new Creator<RichContentItem>() {
        @Override
        public RichContentItem createFromParcel(Parcel source) {
            return new RichContentItem(source);
        }

        @Override
        public RichContentItem[] newArray(int size) {
            return new RichContentItem[size];
        }
    };
}
