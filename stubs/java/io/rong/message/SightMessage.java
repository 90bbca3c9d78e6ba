/*
 * Stands in for the IM client SDK (not served): a short-video message. JSON: "content" (Base64 first frame),
 * "sightUrl", "localPath", "duration" (s), "name", "size" plus the common keys.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.UserInfo;

import org.json.JSONObject;

@MessageTag(value = "RC:SightMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class SightMessage extends MediaMessageContent {

    private Uri thumbUri;
    private String base64;
    private int duration;
    private long size;

    public SightMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        base64 = ContentJson.optString(json, "content");
        setMediaUrl(ContentJson.optUri(json, "sightUrl"));
        setLocalPath(ContentJson.optUri(json, "localPath"));
        duration = json.optInt("duration");
        setName(ContentJson.optString(json, "name"));
        size = json.optLong("size");
        ContentJson.readCommon(this, json);
    }

    public SightMessage(Parcel in) {
        String thumb = ParcelUtils.readFromParcel(in);
        thumbUri = thumb == null ? null : Uri.parse(thumb);
        base64 = ParcelUtils.readFromParcel(in);
        String remote = ParcelUtils.readFromParcel(in);
        setMediaUrl(remote == null ? null : Uri.parse(remote));
        String local = ParcelUtils.readFromParcel(in);
        setLocalPath(local == null ? null : Uri.parse(local));
        duration = in.readInt();
        setName(ParcelUtils.readFromParcel(in));
        size = in.readLong();
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(Uri thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "content", base64);
        ContentJson.put(json, "sightUrl", getMediaUrl());
        ContentJson.put(json, "localPath", getLocalPath());
        ContentJson.put(json, "duration", duration);
        ContentJson.put(json, "name", getName());
        ContentJson.put(json, "size", size);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, thumbUri == null ? null : thumbUri.toString());
        ParcelUtils.writeToParcel(dest, base64);
        ParcelUtils.writeToParcel(dest, getMediaUrl() == null ? null : getMediaUrl().toString());
        ParcelUtils.writeToParcel(dest, getLocalPath() == null ? null : getLocalPath().toString());
        dest.writeInt(duration);
        ParcelUtils.writeToParcel(dest, getName());
        dest.writeLong(size);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    public static final Creator<SightMessage> CREATOR = new Creator<SightMessage>() {
        @Override
        public SightMessage createFromParcel(Parcel source) {
            return new SightMessage(source);
        }

        @Override
        public SightMessage[] newArray(int size) {
            return new SightMessage[size];
        }
    };
}
