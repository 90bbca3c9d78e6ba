/*
 * Carries a sticker message as UTF-8 JSON, through encode and the byte[] constructor, and through
 * an Android Parcel, through writeToParcel and the Parcel constructor. Both forms include the
 * extra string, sender UserInfo and MentionedInfo held by MessageContent. A sticker is built
 * locally with obtain, since the no-argument constructor is private, and obtain sets no extra,
 * user or mention. The int fields are written on every encode; the strings are written only when
 * non-null and read back as null when absent. Only url, width and height have getters.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker from one of the app's emotion themes. It carries the sticker's ids, name, image url and
 * size; the row shows the image at that size.
 */
@MessageTag(value = "SK:EmotionMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class EmotionMessage extends MessageContent implements Parcelable {

    private static final String TAG = "EmotionMessage";

    /**
     * Ids, width and height are primitives, so they default to 0 rather than null when never set
     * or not present in a payload.
     */
    private int emotionId;
    private int themeId;
    private String name;
    private String url;
    private int width;
    private int height;
    private String fileType;
    private String keywords;

    private EmotionMessage() {
    }

    public static EmotionMessage obtain(int emotionId, int themeId, String name, String url, int width, int height,
                                        String fileType, String keywords) {
        EmotionMessage message = new EmotionMessage();
        message.emotionId = emotionId;
        message.themeId = themeId;
        message.name = name;
        message.url = url;
        message.width = width;
        message.height = height;
        message.fileType = fileType;
        message.keywords = keywords;
        return message;
    }

    /**
     * Null data leaves strings null and ints 0. A missing int key also reads as 0, so a payload
     * without width gives getWidth() == 0, while optInt coerces a numeric string such as "120" to
     * 120. A JSONException, such as a user or mentionedInfo value that is not an object, is logged
     * and keeps the fields already read, including extra, which is read before both.
     */
    public EmotionMessage(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            emotionId = json.optInt("emotionId");
            themeId = json.optInt("themeId");
            name = json.optString("name", null);
            url = json.optString("url", null);
            width = json.optInt("width");
            height = json.optInt("height");
            fileType = json.optString("fileType", null);
            keywords = json.optString("keywords", null);
            if (json.has("extra")) {
                setExtra(json.optString("extra"));
            }
            if (json.has("user")) {
                setUserInfo(parseJsonToUserInfo(json.getJSONObject("user")));
            }
            if (json.has("mentionedInfo")) {
                setMentionedInfo(parseJsonToMentionInfo(json.getJSONObject("mentionedInfo")));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "decode error", e);
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            // put is used for the four ints because primitives cannot be null, so emotionId,
            // themeId, width and height appear in every payload, zeros included.
            json.put("emotionId", emotionId);
            json.put("themeId", themeId);
            json.putOpt("name", name);
            json.putOpt("url", url);
            json.put("width", width);
            json.put("height", height);
            json.putOpt("fileType", fileType);
            json.putOpt("keywords", keywords);
            json.putOpt("extra", getExtra());
            json.putOpt("user", getJSONUserInfo());
            // Written last, so an earlier failure in the try block skips it and the keys put so
            // far are still returned.
            json.putOpt("mentionedInfo", getJsonMentionInfo());
        } catch (JSONException e) {
            RLog.e(TAG, "encode error", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ints go straight through writeInt and the rest through ParcelUtils. The Parcel constructor
     * reads the same eleven values in the same order, and any mismatch shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(emotionId);
        dest.writeInt(themeId);
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, url);
        dest.writeInt(width);
        dest.writeInt(height);
        ParcelUtils.writeToParcel(dest, fileType);
        ParcelUtils.writeToParcel(dest, keywords);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    protected EmotionMessage(Parcel in) {
        emotionId = in.readInt();
        themeId = in.readInt();
        name = ParcelUtils.readFromParcel(in);
        url = ParcelUtils.readFromParcel(in);
        width = in.readInt();
        height = in.readInt();
        fileType = ParcelUtils.readFromParcel(in);
        keywords = ParcelUtils.readFromParcel(in);
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    /**
     * Lets Android rebuild a sticker from a Parcel through the protected constructor; newArray
     * only allocates an empty typed array.
     */
    public static final Creator<EmotionMessage> CREATOR = new Creator<EmotionMessage>() {
        @Override
        public EmotionMessage createFromParcel(Parcel source) {
            return new EmotionMessage(source);
        }

        @Override
        public EmotionMessage[] newArray(int size) {
            return new EmotionMessage[size];
        }
    };
}
