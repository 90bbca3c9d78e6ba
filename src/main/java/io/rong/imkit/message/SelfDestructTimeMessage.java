/*
 * Announces a change to a private chat's self-destruct timer, together with the user who changed
 * it. obtain builds one to send. encode writes "destructTimer" and "operatorUserId" as JSON, and
 * the byte[] constructor reads them back. The Parcel pair moves the long, then the string. The
 * no-argument and Parcel constructors are package-private, so code in other packages creates
 * instances through obtain or from bytes.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私聊，自毁时间改变通知
 */
@MessageTag(value = "RCE:SCBurnTimeMsg", flag = MessageTag.ISPERSISTED)
public class SelfDestructTimeMessage extends MessageContent {
    /**
     * Timer value as carried in "destructTimer"; its unit is not fixed here. It stays 0 when the
     * key is absent.
     */
    private long selfDestructTime;
    private String operatorUserId;

    SelfDestructTimeMessage() {
    }

    SelfDestructTimeMessage(Parcel parcel) {
        this.selfDestructTime = parcel.readLong();
        this.operatorUserId = parcel.readString();
    }

    public SelfDestructTimeMessage(byte[] data) {
        // Decodes with the platform default charset, the same one encode uses.
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Missing keys leave the defaults, 0 and null. A key with the wrong type throws
            // JSONException, which is caught below, so the fields after it stay unset.
            if (jsonObject.has("destructTimer")) {
                long destructTimer = jsonObject.getLong("destructTimer");
                selfDestructTime = destructTimer;
            }
            if (jsonObject.has("operatorUserId")) {
                String userId = jsonObject.getString("operatorUserId");
                operatorUserId = userId;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static SelfDestructTimeMessage obtain(long selfDestructTime, String operatorUserId) {
        SelfDestructTimeMessage msg = new SelfDestructTimeMessage();
        msg.setSelfDestructTime(selfDestructTime);
        msg.setOperatorUserId(operatorUserId);
        return msg;
    }

    public long getSelfDestructTime() {
        return selfDestructTime;
    }

    public String getOperatorUserId() {
        return operatorUserId;
    }

    public void setSelfDestructTime(long selfDestructTime) {
        this.selfDestructTime = selfDestructTime;
    }

    public void setOperatorUserId(String operatorUserId) {
        this.operatorUserId = operatorUserId;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("destructTimer", selfDestructTime);
            // org.json's put with a null value removes the key, so a null operator is omitted and
            // decodes back as null.
            object.put("operatorUserId", operatorUserId);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than a partial payload if either put fails.
            return null;
        }
        return object.toString().getBytes();
    }

    public static final Creator<SelfDestructTimeMessage> CREATOR = new Creator<SelfDestructTimeMessage>() {

        @Override
        public SelfDestructTimeMessage createFromParcel(Parcel source) {
            return new SelfDestructTimeMessage(source);
        }

        @Override
        public SelfDestructTimeMessage[] newArray(int size) {
            return new SelfDestructTimeMessage[size];
        }

    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The long is written before the string, matching the read order in the Parcel
        // constructor.
        parcel.writeLong(selfDestructTime);
        parcel.writeString(operatorUserId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
