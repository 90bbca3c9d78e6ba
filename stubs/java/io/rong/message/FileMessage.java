/*
 * Stands in for the IM client SDK (not served): a file message. JSON: "name", "size", "type", "fileUrl",
 * "localPath" plus the common keys.
 */
package io.rong.message;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.webkit.MimeTypeMap;

import io.rong.common.FileInfo;
import io.rong.common.FileUtils;
import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.UserInfo;

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.List;

@MessageTag(value = "RC:FileMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class FileMessage extends MediaMessageContent {

    private long size;
    private String type;
    /** Upload or download progress in percent, while one runs. */
    public int progress;

    private FileMessage() {
    }

    public FileMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        setName(ContentJson.optString(json, "name"));
        size = json.optLong("size");
        type = ContentJson.optString(json, "type");
        setMediaUrl(ContentJson.optUri(json, "fileUrl"));
        setLocalPath(ContentJson.optUri(json, "localPath"));
        ContentJson.readCommon(this, json);
    }

    public FileMessage(Parcel in) {
        setName(ParcelUtils.readFromParcel(in));
        size = in.readLong();
        type = ParcelUtils.readFromParcel(in);
        String remote = ParcelUtils.readFromParcel(in);
        setMediaUrl(remote == null ? null : Uri.parse(remote));
        String local = ParcelUtils.readFromParcel(in);
        setLocalPath(local == null ? null : Uri.parse(local));
        progress = in.readInt();
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    /** A file message for a local file; null when the file doesn't exist. */
    public static FileMessage obtain(Uri localUrl) {
        if (localUrl == null || localUrl.getPath() == null) {
            return null;
        }
        File file = new File(localUrl.getPath());
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        FileMessage message = new FileMessage();
        message.setLocalPath(Uri.parse("file://" + file.getAbsolutePath()));
        message.setName(file.getName());
        message.size = file.length();
        message.type = extensionOf(file.getName());
        return message;
    }

    /** A file message for a file:// or content:// Uri; null when nothing is there. */
    public static FileMessage obtain(Context context, Uri localUrl) {
        FileInfo info = FileUtils.getFileInfoByUri(context, localUrl);
        if (info == null) {
            return null;
        }
        FileMessage message = new FileMessage();
        message.setLocalPath(localUrl);
        message.setName(info.getName());
        message.size = info.getSize();
        message.type = extensionOf(info.getName());
        return message;
    }

    private static String extensionOf(String name) {
        if (name == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        if ((extension == null || extension.isEmpty()) && name.lastIndexOf('.') >= 0) {
            extension = name.substring(name.lastIndexOf('.') + 1);
        }
        return extension;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Uri getFileUrl() {
        return getMediaUrl();
    }

    @Override
    public List<String> getSearchableWord() {
        return getName() == null ? null : Collections.singletonList(getName());
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "name", getName());
        ContentJson.put(json, "size", size);
        ContentJson.put(json, "type", type);
        ContentJson.put(json, "fileUrl", getMediaUrl());
        ContentJson.put(json, "localPath", getLocalPath());
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getName());
        dest.writeLong(size);
        ParcelUtils.writeToParcel(dest, type);
        ParcelUtils.writeToParcel(dest, getMediaUrl() == null ? null : getMediaUrl().toString());
        ParcelUtils.writeToParcel(dest, getLocalPath() == null ? null : getLocalPath().toString());
        dest.writeInt(progress);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    public static final Creator<FileMessage> CREATOR = new Creator<FileMessage>() {
        @Override
        public FileMessage createFromParcel(Parcel source) {
            return new FileMessage(source);
        }

        @Override
        public FileMessage[] newArray(int size) {
            return new FileMessage[size];
        }
    };
}
