/*
 * Receives notice that a user's type changed, carrying only a company name read from the
 * "company_name" JSON key. Decoding goes through the byte-array constructor, but encode sends an
 * empty payload, so the name never travels in outgoing bytes. writeToParcel and the Parcel
 * constructor still carry the name between Android components.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserType changed.
 */
@MessageTag(value = "RCE:UserTypeChanged",
    flag = 0)
public class UserTypeChangedMessage extends MessageContent {
    private String companyName;

    /**
     * Returns zero bytes whatever companyName holds.
     */
    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only companyName, which matches the single read in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(companyName);
    }

    public UserTypeChangedMessage(Parcel in) {
        companyName = in.readString();
    }

    public UserTypeChangedMessage() {
    }

    /**
     * A missing "company_name" key yields "" from optString, while malformed JSON is logged and
     * leaves companyName null.
     */
    public UserTypeChangedMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            companyName = jsonObj.optString("company_name");
        } catch (JSONException e) {
            SLog.e("Teams-Message", "UserTypeChangedMessage", "JSONException " + e.getMessage());
        }
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public static final Creator<UserTypeChangedMessage> CREATOR = new Creator<UserTypeChangedMessage>() {
        @Override
        public UserTypeChangedMessage createFromParcel(Parcel parcel) {
            return new UserTypeChangedMessage(parcel);
        }

        @Override
        public UserTypeChangedMessage[] newArray(int i) {
            return new UserTypeChangedMessage[i];
        }
    };
}
