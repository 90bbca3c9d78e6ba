/*
 * Shared base for group notifications that reads the operator, the target group and extra from
 * JSON bytes and parcels. Subclass byte constructors call this one first and then parse the same
 * bytes again. Subclass parcel code calls super first, so the subclass fields follow the six
 * written here.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imkit.model.imenum.GroupType;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGroupNotifyMessage extends MessageContent {
    protected String operatorId;
    protected String operatorName;

    protected String groupId;
    protected String groupName;
    protected int groupType;

    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    protected String extra;

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * The stored int is converted on each call. It is 0 when targetGroup or its type is absent.
     */
    public GroupType getGroupType() {
        return GroupType.valueOf(groupType);
    }

    public BaseGroupNotifyMessage(byte[] data) {
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optJSONObject returns null for a missing or non-object key, so the operator fields,
            // and likewise the group fields below, then stay null.
            JSONObject jsonOperator = jsonObject.optJSONObject("operatorUser");
            if (jsonOperator != null) {
                operatorId = jsonOperator.optString("id");
                operatorName = jsonOperator.optString("name");
            }
            JSONObject jsonGroup = jsonObject.optJSONObject("targetGroup");
            if (jsonGroup != null) {
                groupId = jsonGroup.optString("id");
                groupName = jsonGroup.optString("name");
                groupType = jsonGroup.optInt("type",0);
            }
            extra = jsonObject.optString("extra");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the read order of the Parcel constructor: operatorId, operatorName,
        // groupId, groupName, groupType, extra.
        dest.writeString(operatorId);
        dest.writeString(operatorName);

        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeInt(groupType);

        dest.writeString(extra);
    }

    protected BaseGroupNotifyMessage(Parcel in) {
        operatorId = in.readString();
        operatorName = in.readString();

        groupId = in.readString();
        groupName = in.readString();
        groupType = in.readInt();

        extra = in.readString();
    }
}
