/*
 * Stands in for the IM client SDK (not served): an animated GIF message. JSON: "remoteUrl", "localPath",
 * "name", "gifDataSize", "width", "height" plus the common keys.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.UserInfo;

import org.json.JSONObject;

@MessageTag(value = "RC:GIFMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class GIFMessage extends MediaMessageContent {

    private long gifDataSize;
    private int width;
    private int height;

    private GIFMessage() {
    }

    public GIFMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        setMediaUrl(ContentJson.optUri(json, "remoteUrl"));
        setLocalPath(ContentJson.optUri(json, "localPath"));
        setName(ContentJson.optString(json, "name"));
        gifDataSize = json.optLong("gifDataSize");
        width = json.optInt("width");
        height = json.optInt("height");
        ContentJson.readCommon(this, json);
    }

    public GIFMessage(Parcel in) {
        String remote = ParcelUtils.readFromParcel(in);
        setMediaUrl(remote == null ? null : Uri.parse(remote));
        String local = ParcelUtils.readFromParcel(in);
        setLocalPath(local == null ? null : Uri.parse(local));
        setName(ParcelUtils.readFromParcel(in));
        gifDataSize = in.readLong();
        width = in.readInt();
        height = in.readInt();
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    public static GIFMessage obtain(Uri localUri) {
        GIFMessage message = new GIFMessage();
        message.setLocalPath(localUri);
        return message;
    }

    public Uri getLocalUri() {
        return getLocalPath();
    }

    public void setLocalUri(Uri localUri) {
        setLocalPath(localUri);
    }

    public Uri getRemoteUri() {
        return getMediaUrl();
    }

    public void setRemoteUri(Uri remoteUri) {
        setMediaUrl(remoteUri);
    }

    public long getGifDataSize() {
        return gifDataSize;
    }

    public void setGifDataSize(long gifDataSize) {
        this.gifDataSize = gifDataSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "remoteUrl", getMediaUrl());
        ContentJson.put(json, "localPath", getLocalPath());
        ContentJson.put(json, "name", getName());
        ContentJson.put(json, "gifDataSize", gifDataSize);
        ContentJson.put(json, "width", width);
        ContentJson.put(json, "height", height);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getMediaUrl() == null ? null : getMediaUrl().toString());
        ParcelUtils.writeToParcel(dest, getLocalPath() == null ? null : getLocalPath().toString());
        ParcelUtils.writeToParcel(dest, getName());
        dest.writeLong(gifDataSize);
        dest.writeInt(width);
        dest.writeInt(height);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    public static final Creator<GIFMessage> CREATOR = new Creator<GIFMessage>() {
        @Override
        public GIFMessage createFromParcel(Parcel source) {
            return new GIFMessage(source);
        }

        @Override
        public GIFMessage[] newArray(int size) {
            return new GIFMessage[size];
        }
    };
}
