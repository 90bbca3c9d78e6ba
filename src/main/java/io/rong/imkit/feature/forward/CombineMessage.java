/*
 * Carries a combined forward as message content: the media fields point at the page, and
 * conversationType, nameList and summaryList describe the row. The content crosses two boundaries:
 * as JSON bytes through encode and the byte[] constructor, and as a Parcel through writeToParcel
 * and the Parcel constructor. In each pair, the reader must use the keys and order the writer
 * uses. The conversation type is stored as its int value and turned back into the enum only when
 * read.
 */
package io.rong.imkit.feature.forward;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.MediaMessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several messages forwarded as one record: a page (HTML file) with all of them, which travels as
 * the media file, and for the row the kind of conversation they came from, who took part and the
 * first few lines ("name: summary").
 */
@MessageTag(value = "RC:CombineMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class CombineMessage extends MediaMessageContent implements Parcelable {

    private static final String TAG = "CombineMessage";

    /**
     * Stored as the enum's int value, 0 when none was set.
     */
    private int conversationType;
    /**
     * The two lists start empty and the setters replace null with an empty list, so the getters
     * hand out a list rather than null.
     */
    private List<String> nameList = new ArrayList<>();
    private List<String> summaryList = new ArrayList<>();

    private CombineMessage() {
    }

    /** A record whose page lies at the local uri. */
    public static CombineMessage obtain(Uri localPath) {
        CombineMessage message = new CombineMessage();
        message.setLocalPath(localPath);
        // The record's name is the page file's last path segment, so a uri ending in
        // combine_123.html gives that name.
        if (localPath != null && localPath.getLastPathSegment() != null) {
            message.setName(localPath.getLastPathSegment());
        }
        return message;
    }

    public CombineMessage(byte[] data) {
        // Null data leaves an empty record: no uris, type 0 and empty lists.
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String remoteUrl = json.optString("remoteUrl", null);
            // An absent or empty value leaves the media url unset.
            if (!TextUtils.isEmpty(remoteUrl)) {
                setMediaUrl(Uri.parse(remoteUrl));
            }
            String localPath = json.optString("localPath", null);
            if (!TextUtils.isEmpty(localPath)) {
                setLocalPath(Uri.parse(localPath));
            }
            setName(json.optString("name", null));
            // A missing key reads as 0.
            conversationType = json.optInt("conversationType");
            nameList = readList(json.optJSONArray("nameList"));
            summaryList = readList(json.optJSONArray("summaryList"));
            if (json.has("extra")) {
                setExtra(json.optString("extra"));
            }
            if (json.has("user")) {
                // getJSONObject throws when "user" is not an object; the catch then logs it, and
                // every field read before it is kept.
                setUserInfo(parseJsonToUserInfo(json.getJSONObject("user")));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "decode error", e);
        }
    }

    private static List<String> readList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            if (getMediaUrl() != null) {
                json.put("remoteUrl", getMediaUrl().toString());
            }
            if (getLocalPath() != null) {
                json.put("localPath", getLocalPath().toString());
            }
            // putOpt adds nothing for a null value, so a missing name, extra or user leaves its
            // key out, and the decoder's defaults apply.
            json.putOpt("name", getName());
            json.put("conversationType", conversationType);
            json.put("nameList", new JSONArray(nameList));
            json.put("summaryList", new JSONArray(summaryList));
            json.putOpt("extra", getExtra());
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            // On failure, the fields written so far are still encoded.
            RLog.e(TAG, "encode error", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public Conversation.ConversationType getConversationType() {
        return Conversation.ConversationType.setValue(conversationType);
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType == null ? 0 : conversationType.getValue();
    }

    public List<String> getNameList() {
        return nameList;
    }

    public void setNameList(List<String> nameList) {
        // The caller's list itself is kept, not copied, so later changes to it show in the record.
        this.nameList = nameList == null ? new ArrayList<>() : nameList;
    }

    public List<String> getSummaryList() {
        return summaryList;
    }

    public void setSummaryList(List<String> summaryList) {
        this.summaryList = summaryList == null ? new ArrayList<>() : summaryList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes follow the order in which the Parcel constructor reads; changing one
        // without the other shifts every later field.
        ParcelUtils.writeToParcel(dest, getMediaUrl() == null ? null : getMediaUrl().toString());
        ParcelUtils.writeToParcel(dest, getLocalPath() == null ? null : getLocalPath().toString());
        ParcelUtils.writeToParcel(dest, getName());
        dest.writeInt(conversationType);
        dest.writeStringList(nameList);
        dest.writeStringList(summaryList);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    protected CombineMessage(Parcel in) {
        String remote = ParcelUtils.readFromParcel(in);
        setMediaUrl(remote == null ? null : Uri.parse(remote));
        String local = ParcelUtils.readFromParcel(in);
        setLocalPath(local == null ? null : Uri.parse(local));
        setName(ParcelUtils.readFromParcel(in));
        conversationType = in.readInt();
        // readStringList fills the list the field already holds, which the initializer made empty.
        in.readStringList(nameList);
        in.readStringList(summaryList);
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    /**
     * Android rebuilds the record from a Parcel through this static field.
     */
    public static final Creator<CombineMessage> CREATOR = new Creator<CombineMessage>() {
        @Override
        public CombineMessage createFromParcel(Parcel source) {
            return new CombineMessage(source);
        }

        @Override
        public CombineMessage[] newArray(int size) {
            return new CombineMessage[size];
        }
    };
}
