/*
 * Group join verification notice that carries, on top of the base group fields, an action, a data
 * string, a list of target users and optional details of the last receiver. The byte constructor
 * parses the JSON again after the base class. Each target user is stored as a one-entry map from
 * id to name, which the id and name getters flatten. Parcels carry these fields in a fixed order
 * after the base ones.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imkit.model.LastReceiverInfo;
import io.rong.imlib.MessageTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:GrpRcvNtfy", flag = MessageTag.ISPERSISTED)
public class GroupJoinVerifyNotifyMessage extends BaseGroupNotifyMessage {

    private List<Map<String,String>> targetUsers;
    private GroupReceiverActionType actionType;

    private String data;
    private LastReceiverInfo lastReceiverInfo = null;

    protected GroupJoinVerifyNotifyMessage(Parcel in) {
        super(in);
        // Reads in writeToParcel order: action value, data, target list, last receiver.
        actionType = GroupReceiverActionType.getActionType(in.readInt());
        data = in.readString();
        targetUsers = new ArrayList<>();
        // The maps were written as list values, so they come back as HashMap instances.
        in.readList(targetUsers, Map.class.getClassLoader());
        lastReceiverInfo = in.readParcelable(LastReceiverInfo.class.getClassLoader());
    }

    public static final Creator<GroupJoinVerifyNotifyMessage> CREATOR = new Creator<GroupJoinVerifyNotifyMessage>() {
        @Override
        public GroupJoinVerifyNotifyMessage createFromParcel(Parcel in) {
            return new GroupJoinVerifyNotifyMessage(in);
        }

        @Override
        public GroupJoinVerifyNotifyMessage[] newArray(int size) {
            return new GroupJoinVerifyNotifyMessage[size];
        }
    };

    public GroupJoinVerifyNotifyMessage(byte[] data) {
        super(data);
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.data = jsonObject.optString("data");
            // An unknown or missing action falls back to ACTION_UNSUPPORT rather than null. For
            // example, {"action":9} gives ACTION_UNSUPPORT and {"action":2} gives CONFIRM_SUCCESS.
            actionType = GroupReceiverActionType.getActionType(jsonObject.optInt("action"));
            // getJSONArray throws when the key is missing or not an array. targetUsers then stays
            // null, and lastReceiver is not read.
            JSONArray jsonArray = jsonObject.getJSONArray("targetUsers");

            targetUsers = new ArrayList<>();
            for (int i=0;i<jsonArray.length();i++){

                JSONObject jb = jsonArray.getJSONObject(i);
                // A missing id or name becomes an empty string, so such an entry can map "" to a
                // name.
                String targetId = jb.optString("id");
                String targetName = jb.optString("name");

                // Using one map per entry keeps duplicate ids as separate entries, each with its
                // own name.
                Map<String,String> targetMap = new HashMap<>();
                targetMap.put(targetId,targetName);

                targetUsers.add(targetMap);
            }

            // Only when the key holds an object is lastReceiverInfo created. Otherwise it stays null.
            if(jsonObject.optJSONObject("lastReceiver") != null){
                JSONObject lastReceiver = jsonObject.optJSONObject("lastReceiver");
                lastReceiverInfo = new LastReceiverInfo();
                lastReceiverInfo.setGroupId(lastReceiver.optString("id"));
                lastReceiverInfo.setGroupName(lastReceiver.optString("name"));
                lastReceiverInfo.setReceiverId(lastReceiver.optString("receiver_id"));
                lastReceiverInfo.setReceiverName(lastReceiver.optString("receiver_name"));
                lastReceiverInfo.setRequesterId(lastReceiver.optString("requester_id"));
                lastReceiverInfo.setRequesterName(lastReceiver.optString("requester_name"));
                lastReceiverInfo.setReceiverStatus(lastReceiver.optInt("receiver_status"));
                lastReceiverInfo.setReceiverPortrait(lastReceiver.optString("receiver_portrait_url"));
                // The times are read as longs and are 0 when absent.
                lastReceiverInfo.setCreateTime(lastReceiver.optLong("create_dt"));
                lastReceiverInfo.setUpdateTime(lastReceiver.optLong("update_dt"));
                lastReceiverInfo.setJoinInfo(lastReceiver.optString("join_info"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Map<String, String>> getTargetUsers() {
        return targetUsers;
    }

    /**
     * Keys are collected in list order, so a duplicated id appears once per entry.
     */
    public List<String> getTargetUserIds() {
        List<String> targetUserIds = new ArrayList<>();
        for (Map<String,String> map : targetUsers) {
            targetUserIds.addAll(map.keySet());
        }
        return targetUserIds;
    }

    /**
     * Names come in the same order as getTargetUserIds, one per map.
     */
    public List<String> getTargetUserNames() {
        List<String> targetUserNames = new ArrayList<>();
        for (Map<String,String> map : targetUsers) {
            targetUserNames.addAll(map.values());
        }
        return targetUserNames;
    }

    public GroupReceiverActionType getActionType() {
        return actionType;
    }

    public String getData() {
        return data;
    }

    public LastReceiverInfo getLastReceiverInfo() {
        return lastReceiverInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null action is written as 0, which reads back as ACTION_UNSUPPORT.
        if (actionType == null) {
            dest.writeInt(GroupReceiverActionType.ACTION_UNSUPPORT.value);
        } else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(data);
        dest.writeList(targetUsers);
        // A null lastReceiverInfo is written as null and read back as null.
        dest.writeParcelable(lastReceiverInfo,flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum GroupReceiverActionType {
        ACTION_UNSUPPORT(0, "UnSupport"), INVITE(1, "invite"),CONFIRM_SUCCESS(2,"comfirmSuccess"),CONFIRM_DELETE(3, "comfirmDelete"),CLEAR_GROUP(4, "clearGroup"),CLEAR_ALL(5, "clearAll"),CLEAR_UNREAD(6, "ClearUnread");
        private int value;
        private String msg;

        GroupReceiverActionType(int v, String msg) {
            value = v;
            this.msg = msg;
        }

        /**
         * Searches linearly by value and never returns null, falling back to ACTION_UNSUPPORT.
         */
        public static GroupReceiverActionType getActionType(int action) {
            for (GroupReceiverActionType actionType : GroupReceiverActionType.values()) {
                if (actionType.value == action) {
                    return actionType;
                }
            }
            return ACTION_UNSUPPORT;
        }

    }
}
