/*
 * Decodes a general group notification carrying an action code, a free-form data string, and
 * target users stored as one-entry id-to-name maps. Instances come from JSON bytes or from a
 * parcel. After the base-class data, writeToParcel and the parcel constructor keep the order
 * action code, data, targetUsers, and must change together. getTargetUserIds and
 * getTargetUserNames flatten the maps in payload order. Unlike the getTargetUserIds of
 * GroupMemResignNotifyMessage and GroupMemberChangedNotifyMessage, they return an empty list
 * rather than null. toString adds inherited group and operator fields for logging.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 1, value = "RCE:GrpNtfy")
public class GroupNotifyMessage extends BaseGroupNotifyMessage {
    private String data;
    private GroupActionType actionType;
    private List<Map<String, String>> targetUsers;

    public GroupNotifyMessage(byte[] data) {
        super(data);
        String str = new String(data);

        try {
            JSONObject jsonObject = new JSONObject(str);
            // optString and optInt give "" and 0 for absent fields, and 0 resolves to
            // ACTION_UNSUPPORT.
            this.data = jsonObject.optString("data");
            this.actionType = GroupActionType.getActionType(jsonObject.optInt("action"));
            // Throws if "targetUsers" is missing or not an array; data and actionType are already
            // set by then, and targetUsers stays null.
            JSONArray jsonArray = jsonObject.getJSONArray("targetUsers");
            targetUsers = new ArrayList<Map<String, String>>();
            // Example: [{"id":"u1","name":"Ann"},{"id":"u2"}] yields [{u1=Ann},{u2=}], so
            // getTargetUserIds gives [u1, u2] and getTargetUserNames gives [Ann, ""].
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject userObject = jsonArray.getJSONObject(i);
                String id = userObject.optString("id");
                String name = userObject.optString("name");
                Map<String, String> map = new HashMap<>();
                map.put(id, name);
                this.targetUsers.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Map<String, String>> getTargetUsers() {
        return targetUsers;
    }

    public List<String> getTargetUserIds() {
        List<String> allTargetUsers = new ArrayList<>();
        if (this.targetUsers == null) {
            return allTargetUsers;
        }
        for (Map<String, String> user : this.targetUsers) {
            allTargetUsers.addAll(user.keySet());
        }
        return allTargetUsers;
    }

    /**
     * Each map holds one entry, so index i here and index i in getTargetUserIds belong to the same
     * user.
     */
    public List<String> getTargetUserNames() {
        List<String> allTargetUsers = new ArrayList<>();
        if (this.targetUsers == null) {
            return allTargetUsers;
        }
        for (Map<String, String> user : this.targetUsers) {
            allTargetUsers.addAll(user.values());
        }
        return allTargetUsers;
    }

    public GroupActionType getActionType() {
        return actionType;
    }

    public String getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null actionType, which arises only when the JSON did not parse, is written as
        // ACTION_UNSUPPORT's code and reads back as that constant.
        if (actionType == null) {
            dest.writeInt(GroupNotifyMessage.GroupActionType.ACTION_UNSUPPORT.value);
        } else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(this.data);
        dest.writeList(this.targetUsers);
    }

    protected GroupNotifyMessage(Parcel in) {
        super(in);
        this.actionType = GroupActionType.getActionType(in.readInt());
        this.data = in.readString();
        // targetUsers is a new list before readList fills it, so it is never null after
        // unparceling, even if it was null when written.
        this.targetUsers = new ArrayList<>();
        in.readList(this.targetUsers, Map.class.getClassLoader());
    }

    public static final Parcelable.Creator<GroupNotifyMessage> CREATOR = new Parcelable.Creator<GroupNotifyMessage>() {
        @Override
        public GroupNotifyMessage createFromParcel(Parcel source) {
            return new GroupNotifyMessage(source);
        }

        @Override
        public GroupNotifyMessage[] newArray(int size) {
            return new GroupNotifyMessage[size];
        }
    };

    /**
     * operatorId, operatorName, groupId, groupName, groupType and extra come from
     * BaseGroupNotifyMessage; targetUsers prints as its maps, e.g. [{u1=Ann}].
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("GroupNotifyMessage{");
        sb.append("data='").append(this.data).append('\'');
        sb.append(", actionType=").append(this.actionType);
        sb.append(", targetUsers=").append(this.targetUsers);
        sb.append(", operatorId='").append(this.operatorId).append('\'');
        sb.append(", operatorName='").append(this.operatorName).append('\'');
        sb.append(", groupId='").append(this.groupId).append('\'');
        sb.append(", groupName='").append(this.groupName).append('\'');
        sb.append(", groupType=").append(this.groupType);
        sb.append(", extra='").append(this.extra).append('\'');
        sb.append('}');

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Codes are sparse: 6–9 and 11–20 have no constant, and, like any unknown code, resolve to
     * ACTION_UNSUPPORT through getActionType.
     */
    public enum GroupActionType {
        ACTION_UNSUPPORT(0, "UnSupport"),
        ACTION_CREATE(1, "Create"),
        ACTION_DISMISS(2, "Dismiss"),
        ACTION_NOTICE(3, "Notice"),
        ACTION_RENAME(4, "Rename"),
        ACTION_NOTICE_DELETE(5, "NoticeDelete"),
        ACTION_UPDATE_GROUP_MANAGER(10, "UpdGroupManager"),
        /**
         * 全员禁言开启通知
         */
        ACTION_MUTE_OPEN(21, "OpenMute"),
        /**
         * 全员禁言关闭通知
         */
        ACTION_MUTE_CLOSE(22, "CloseMute"),
        /**
         * 群员禁言通知
         */
        ACTION_MUTE_ADD(23, "Add"),
        /**
         * 群员禁言解除通知
         */
        ACTION_MUTE_REMOVE(24, "Remove");
        /**
         * The wire code, compared in getActionType and written to the parcel.
         */
        private int value;
        private String msg;

        GroupActionType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        public static GroupActionType getActionType(int code) {
            for (GroupActionType action : GroupActionType.values()) {
                if (action.value == code) {
                    return action;
                }
            }
            return ACTION_UNSUPPORT;
        }
    }

}
