/*
 * Describes a friend action (add, accept, reject or delete) between an operator and a target user,
 * decoded from JSON bytes and passed through Android parcels; encode produces nothing. Users are
 * kept as serializable pairs of id and name. The action crosses parcels as its enum ordinal.
 */
package io.rong.imkit.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:ContactNtfy", flag = MessageTag.NONE)
public class FriendNotificationMessage extends MessageContent {
    private UserInfo operator;
    private UserInfo target;
    private FriendActionType actionType;
    private String data;

    public FriendNotificationMessage(byte[] datas) {

        String jsonStr = new String(datas);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Every key is read with the strict getters, so a missing key throws and stops
            // parsing. Fields set before that point keep their values: if "target" is absent,
            // actionType is already set, but operator, target and data stay null.
            int action = jsonObject.getInt("actionType");
            // An action number that matches no constant, such as 7, gives a null actionType.
            actionType = FriendActionType.getActionType(action);
            JSONObject jsonOperator = jsonObject.getJSONObject("operator");
            JSONObject jsonTarget = jsonObject.getJSONObject("target");
            operator = new UserInfo(jsonOperator.getString("userId"), jsonOperator.getString("name"));
            target = new UserInfo(jsonTarget.getString("userId"), jsonTarget.getString("name"));
            data = jsonObject.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getOperatorUserId(){
        // These accessors return null when parsing stopped before the user was built.
        return operator == null ? null : operator.userId;
    }

    public String getTargetUserId(){
        return target == null ? null : target.userId;
    }

    public String getOperatorUerName(){
        return operator == null ? null : operator.name;
    }

    public String getTargetUserName(){
        return target == null ? null : target.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FriendActionType getActionType() {
        return actionType;
    }

    public void setActionType(FriendActionType actionType) {
        this.actionType = actionType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(operator);
        dest.writeSerializable(target);

        // The ordinal is written, not the enum's own value, so ACTION_ADD goes out as 0 although
        // its value is 1. A value of -1 marks a null action.
        dest.writeInt(actionType == null ? -1 : actionType.ordinal());
        dest.writeString(this.data);
    }

    protected FriendNotificationMessage(Parcel in) {

        this.operator = (UserInfo) in.readSerializable();
        this.target = (UserInfo) in.readSerializable();
        int tmpActionType = in.readInt();
        // Reverses the ordinal written above, so the writer and the reader rely on the same
        // constant order.
        this.actionType = tmpActionType == -1 ? null : FriendActionType.values()[tmpActionType];
        this.data = in.readString();
    }

    public static final Creator<FriendNotificationMessage> CREATOR = new Creator<FriendNotificationMessage>() {
        @Override
        public FriendNotificationMessage createFromParcel(Parcel source) {
            return new FriendNotificationMessage(source);
        }

        @Override
        public FriendNotificationMessage[] newArray(int size) {
            return new FriendNotificationMessage[size];
        }
    };

    /**
     * Serializable so that writeSerializable can store it in the parcel.
     */
    static class UserInfo implements Serializable{

        String userId;
        String name;

        UserInfo(String userId, String name){
            this.userId = userId;
            this.name = name;
        }
    }

    public enum FriendActionType {
        ACTION_ADD(1, "Add"), ACTION_ACCEPT(2,"Accept"), ACTION_REJECT(3,"Reject"), ACTION_DELETE(4,"Delete");
        private int value;
        private String msg;

        FriendActionType(int v, String msg) {
            value = v;
            this.msg =msg;
        }

        /**
         * Searches the constants linearly by value and returns null when none matches.
         */
        public static FriendActionType getActionType(int action) {
            for (FriendActionType actionType : FriendActionType.values()) {
                if (actionType.value == action) {
                    return actionType;
                }
            }
            return null;
        }
    }

}
