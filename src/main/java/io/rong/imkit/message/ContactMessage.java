/*
 * Carries a contact card between clients in two forms. encode writes the fields as a UTF-8 JSON
 * object and the byte[] constructor reads that object back. writeToParcel and the Parcel
 * constructor copy the same fields through an Android Parcel. Both forms also carry the extra
 * string and the sender's UserInfo held by MessageContent. A card is built locally with obtain,
 * because the no-argument constructor is private. Null fields travel as absent JSON keys: putOpt
 * skips null values, and optString with a null fallback turns a missing key back into null.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact card: the shared person's id, name and portrait, and who shared it.
 */
@MessageTag(value = "RC:CardMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class ContactMessage extends MessageContent implements Parcelable {

    private static final String TAG = "ContactMessage";

    /**
     * The shared person's user id. It travels under the JSON key userId, and imgUrl likewise
     * travels under portraitUri, so renaming a field does not change the wire format but changing
     * a key string does.
     */
    private String id;
    private String name;
    private String imgUrl;
    private String sendUserId;
    private String sendUserName;

    private ContactMessage() {
    }

    public static ContactMessage obtain(String userId, String name, String portraitUri, String sendUserId,
                                        String sendUserName, String extra) {
        ContactMessage message = new ContactMessage();
        message.id = userId;
        message.name = name;
        message.imgUrl = portraitUri;
        message.sendUserId = sendUserId;
        message.sendUserName = sendUserName;
        // obtain sets the extra through MessageContent but leaves the user info unset, so encode
        // writes no user key for a card built here until setUserInfo is called.
        message.setExtra(extra);
        return message;
    }

    /**
     * Null data leaves every field null. Fields are read in order, so a JSONException is logged
     * instead of thrown and keeps whatever was assigned before it. For example, a user value that
     * is not an object fails at getJSONObject after the five strings and the extra are already
     * set.
     */
    public ContactMessage(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            id = json.optString("userId", null);
            name = json.optString("name", null);
            imgUrl = json.optString("portraitUri", null);
            sendUserId = json.optString("sendUserId", null);
            sendUserName = json.optString("sendUserName", null);
            if (json.has("extra")) {
                setExtra(json.optString("extra"));
            }
            if (json.has("user")) {
                setUserInfo(parseJsonToUserInfo(json.getJSONObject("user")));
            }
        } catch (JSONException e) {
            RLog.e(TAG, "decode error", e);
        }
    }

    @Override
    public byte[] encode() {
        // The method always returns bytes. If the first put fails, json is still empty and the
        // result is the two bytes of {}.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("userId", id);
            json.putOpt("name", name);
            json.putOpt("portraitUri", imgUrl);
            json.putOpt("sendUserId", sendUserId);
            json.putOpt("sendUserName", sendUserName);
            json.putOpt("extra", getExtra());
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            RLog.e(TAG, "encode error", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setSendUserId(String sendUserId) {
        this.sendUserId = sendUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes seven values in the exact order the Parcel constructor reads them. Adding or moving a
     * field means changing both methods in step, or every later read picks up the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, id);
        ParcelUtils.writeToParcel(dest, name);
        ParcelUtils.writeToParcel(dest, imgUrl);
        ParcelUtils.writeToParcel(dest, sendUserId);
        ParcelUtils.writeToParcel(dest, sendUserName);
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    protected ContactMessage(Parcel in) {
        id = ParcelUtils.readFromParcel(in);
        name = ParcelUtils.readFromParcel(in);
        imgUrl = ParcelUtils.readFromParcel(in);
        sendUserId = ParcelUtils.readFromParcel(in);
        sendUserName = ParcelUtils.readFromParcel(in);
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    /**
     * Lets Android rebuild a card from a Parcel through the protected constructor; newArray only
     * allocates an empty typed array.
     */
    public static final Creator<ContactMessage> CREATOR = new Creator<ContactMessage>() {
        @Override
        public ContactMessage createFromParcel(Parcel source) {
            return new ContactMessage(source);
        }

        @Override
        public ContactMessage[] newArray(int size) {
            return new ContactMessage[size];
        }
    };
}
