/*
 * Decodes a group-member-resign notification from its JSON bytes into a list of one-entry
 * id-to-name maps, and carries that list across Android parcels. getTargetUserIds flattens the
 * maps into ids. The super calls handle base-class data first, so writeToParcel and the parcel
 * constructor must keep the same order after them.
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

@MessageTag(flag = 0, value = "SK:GrpMemResign")
public class GroupMemResignNotifyMessage extends BaseGroupNotifyMessage {
    /**
     * Each element holds one key, the user id, mapped to the display name.
     */
    private List<Map<String, String>> targetUsers;

    public List<Map<String, String>> getTargetUsers() {
        return targetUsers;
    }

    /**
     * Returns ids in payload order, one per entry. A repeated id appears twice, because every
     * entry is its own map. Null when the payload had no valid targetUsers array; GroupTask then
     * leaves the message unhandled.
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

    public GroupMemResignNotifyMessage(byte[] data) {
        super(data);
        // new String(data) decodes with the platform default charset, which is UTF-8 on Android.
        String str = new String(data);

        try {
            JSONObject jsonObject = new JSONObject(str);
            // getJSONArray throws if "targetUsers" is missing or not an array, so targetUsers
            // stays null; a non-object element later in the loop throws after the list exists,
            // leaving it partly filled.
            JSONArray jsonArray = jsonObject.getJSONArray("targetUsers");
            targetUsers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject userObject = jsonArray.getJSONObject(i);
                // optString yields "" for an absent field, so {"name":"Ann"} becomes the entry
                // {""=Ann}.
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(this.targetUsers);
    }

    protected GroupMemResignNotifyMessage(Parcel in) {
        super(in);
        // targetUsers is set to a new list before reading, so a message rebuilt from a parcel
        // never has null targetUsers, and getTargetUserIds returns a list, possibly empty.
        this.targetUsers = new ArrayList<>();
        in.readList(this.targetUsers, Map.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GroupMemResignNotifyMessage> CREATOR = new Parcelable.Creator<GroupMemResignNotifyMessage>() {
        @Override
        public GroupMemResignNotifyMessage createFromParcel(Parcel source) {
            return new GroupMemResignNotifyMessage(source);
        }

        @Override
        public GroupMemResignNotifyMessage[] newArray(int size) {
            return new GroupMemResignNotifyMessage[size];
        }
    };
}
