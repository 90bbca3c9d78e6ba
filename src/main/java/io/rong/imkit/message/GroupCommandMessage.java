/*
 * Group command notification that adds an action (portrait update, or join permit opened or
 * closed) to the base group fields. The action is read from the "action" key. In parcels it is
 * stored by its numeric value after the base fields.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:GrpCmd", flag = MessageTag.NONE)
public class GroupCommandMessage extends BaseGroupNotifyMessage {

    private GroupActionType actionType;

    public GroupCommandMessage(byte[] data) {
        super(data);
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optInt gives 0 for a missing or non-numeric key. No constant has the value 0, so
            // actionType is then null.
            int action = jsonObject.optInt("action");
            actionType = GroupActionType.getActionType(action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GroupActionType getActionType() {
        return actionType;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the enum value, for example 3 for ACTION_CLOSE_JOIN_PERMIT. The -1 written for
        // null matches no constant and reads back as null.
        dest.writeInt(actionType == null ? -1 : actionType.value);
    }

    protected GroupCommandMessage(Parcel in) {
        // The base fields must be read first, since writeToParcel writes them first.
        super(in);
        actionType = GroupActionType.getActionType(in.readInt());
    }

    public static final Creator<GroupCommandMessage> CREATOR = new Creator<GroupCommandMessage>() {
        @Override
        public GroupCommandMessage createFromParcel(Parcel source) {
            return new GroupCommandMessage(source);
        }

        @Override
        public GroupCommandMessage[] newArray(int size) {
            return new GroupCommandMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public enum GroupActionType {
        ACTION_UPDATE_PORTRAIT(1, "UpdPortrait"), ACTION_OPEN_JOIN_PERMIT(2, "OpenJoinPermit"), ACTION_CLOSE_JOIN_PERMIT(3, "CloseJoinPermit");
        private int value;
        private String msg;

        GroupActionType(int v, String msg) {
            value = v;
            this.msg = msg;
        }

        /**
         * Returns null when no constant has the given value.
         */
        public static GroupActionType getActionType(int action) {
            for (GroupActionType actionType : GroupActionType.values()) {
                if (actionType.value == action) {
                    return actionType;
                }
            }
            return null;
        }
    }
}
