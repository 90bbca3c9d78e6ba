/*
 * Carries a pin-receiver notice as UTF-8 JSON and through an Android Parcel. It has no local
 * factory: instances come from the byte[] constructor when a payload is decoded, or from CREATOR
 * when unparcelled. receiverUids is an empty list before either constructor body runs, so it is
 * never null and both decoders add to it in place. The notice carries no extra, user or mention
 * data from MessageContent.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the members of a pin that new receivers were added to it: who added them, to which pin,
 * and when. Not stored or counted; the pin screens refresh when it arrives.
 */
@MessageTag(value = "RCE:PinNewReceiver", flag = MessageTag.NONE)
public class PinNewReceiverMessage extends MessageContent implements Parcelable {

    private static final String TAG = "PinNewReceiverMessage";

    private String operatorUid;
    private String pinUid;
    /**
     * Initialised here rather than in a constructor so that null data, a missing receivers key and
     * a failed decode all still leave an empty list.
     */
    private List<String> receiverUids = new ArrayList<>();
    private long timestamp;

    /**
     * A receivers value that is missing or not an array leaves the list empty. Each element goes
     * through optString, so a number 42 becomes "42". timestamp reads 0 when absent.
     */
    public PinNewReceiverMessage(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            operatorUid = json.optString("operatorUid", null);
            pinUid = json.optString("pinUid", null);
            timestamp = json.optLong("timestamp");
            JSONArray receivers = json.optJSONArray("receivers");
            if (receivers != null) {
                for (int i = 0; i < receivers.length(); i++) {
                    receiverUids.add(receivers.optString(i));
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "decode error", e);
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("operatorUid", operatorUid);
            json.putOpt("pinUid", pinUid);
            json.put("timestamp", timestamp);
            // The list is always written, so a message with no receivers encodes as [].
            json.put("receivers", new JSONArray(receiverUids));
        } catch (JSONException e) {
            RLog.e(TAG, "encode error", e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two ids, then the string list, then the timestamp: the Parcel constructor must read in
        // this same order.
        ParcelUtils.writeToParcel(dest, operatorUid);
        ParcelUtils.writeToParcel(dest, pinUid);
        dest.writeStringList(receiverUids);
        dest.writeLong(timestamp);
    }

    protected PinNewReceiverMessage(Parcel in) {
        operatorUid = ParcelUtils.readFromParcel(in);
        pinUid = ParcelUtils.readFromParcel(in);
        // Fills the list created by the field initializer instead of allocating a new one.
        in.readStringList(receiverUids);
        timestamp = in.readLong();
    }

    public static final Creator<PinNewReceiverMessage> CREATOR = new Creator<PinNewReceiverMessage>() {
        @Override
        public PinNewReceiverMessage createFromParcel(Parcel source) {
            return new PinNewReceiverMessage(source);
        }

        @Override
        public PinNewReceiverMessage[] newArray(int size) {
            return new PinNewReceiverMessage[size];
        }
    };
}
