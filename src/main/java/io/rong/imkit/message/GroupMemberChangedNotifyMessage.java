/*
 * Decodes a group-member-change notification: an action code mapped onto GroupActionType, and the
 * affected users, each kept as a one-entry id-to-name map. Instances come from JSON bytes or from
 * a parcel. After the base-class data, writeToParcel and the parcel constructor must keep the same
 * order: targetUsers, then the action code. getTargetUserIds flattens the maps into ids in payload
 * order.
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

@MessageTag(flag = 1, value = "RCE:GrpMemChanged")
public class GroupMemberChangedNotifyMessage extends BaseGroupNotifyMessage {
    private List<Map<String, String>> targetUsers;
    private GroupActionType actionType;

    public GroupMemberChangedNotifyMessage(byte[] data) {
        super(data);
        String str = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(str);
            // optInt gives 0 for a missing or non-numeric "action", and getActionType maps 0 to
            // ACTION_UNSUPPORT; for example, action 3 gives ACTION_KICK and action 9 falls through
            // to ACTION_UNSUPPORT.
            this.actionType = GroupActionType.getActionType(jsonObject.optInt("action"));
            // A missing or non-array "targetUsers" throws here, after actionType is already set,
            // so only targetUsers stays null.
            JSONArray jsonArray = jsonObject.getJSONArray("targetUsers");
            targetUsers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject userObject = jsonArray.getJSONObject(i);
                String id = userObject.optString("id");
                String name = userObject.optString("name");
                Map<String, String> map = new HashMap<>();
                // One map per payload entry, keyed by id; an absent id or name becomes "".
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

    /**
     * Null when the payload had no valid targetUsers array; GroupTask then leaves the message
     * unhandled.
     */
    public List<String> getTargetUserIds() {
        if (this.targetUsers == null) {
            return null;
        }
        List<String> allTargetUsers = new ArrayList<>();
        for (Map<String, String> user : this.targetUsers) {
            allTargetUsers.addAll(user.keySet());
        }
        return allTargetUsers;
    }

    public GroupActionType getActionType() {
        return actionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(this.targetUsers);
        // actionType is null only when the JSON itself failed to parse; 0 is written then, and
        // reading it back yields ACTION_UNSUPPORT rather than null.
        dest.writeInt(this.actionType == null ? 0 : this.actionType.value);
    }

    protected GroupMemberChangedNotifyMessage(Parcel in) {
        super(in);
        // targetUsers is a fresh list before readList fills it, so it is never null after
        // unparceling.
        this.targetUsers = new ArrayList<>();
        in.readList(this.targetUsers, Map.class.getClassLoader());
        int tmpActionType = in.readInt();
        this.actionType = GroupActionType.getActionType(tmpActionType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GroupMemberChangedNotifyMessage> CREATOR = new Parcelable.Creator<GroupMemberChangedNotifyMessage>() {
        @Override
        public GroupMemberChangedNotifyMessage createFromParcel(Parcel source) {
            return new GroupMemberChangedNotifyMessage(source);
        }

        @Override
        public GroupMemberChangedNotifyMessage[] newArray(int size) {
            return new GroupMemberChangedNotifyMessage[size];
        }
    };

    /**
     * Constants are matched by their numeric code, not by ordinal, so reordering them does not
     * change decoding but changing a code does.
     */
    public enum GroupActionType {
        ACTION_UNSUPPORT(0, "Unsupport"),
        ACTION_INVITE(1, "Invite"),
        ACTION_JOIN(2, "Join"),
        ACTION_KICK(3, "Kick"),
        ACTION_QUIT(4, "Quit");

        private int value;
        private String msg;

        GroupActionType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        /**
         * Linear search over values(); any code with no match, including negatives, returns
         * ACTION_UNSUPPORT, so the result is never null.
         */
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
