/*
 * Carries a status-sync command with a numeric update code that selects a CommandType, an optional
 * OperationType, a list of affected ids, a target conversation, and the log-upload fields cmd,
 * platform, os and delayRange. encode writes the fields as a JSON object, the byte-array
 * constructor parses that object back, and writeToParcel and the Parcel constructor copy them in
 * one fixed order. The update code is held twice, in commandType and in the updateType int: encode
 * sends updateType, and decoding fills both from the same key. The nested enums map wire codes and
 * strings to constants, and each lookup falls back to a default for input it cannot match.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCE:UpdateStatus",
    flag = 0)
public class UpdateStatusMessage extends MessageContent {
    private String id;
    private String extra;
    private long version;
    /**
     * Decoding sets this from the same "updateType" key as updateType, and it is null after the
     * no-argument constructor.
     */
    private CommandType commandType;
    private OperationType operationType;
    private List<String> idList;
    private String targetId;
    private int conversationType;
    private String content;
    /**
     * Stays null unless a "cmd" key is decoded, and a message rebuilt from a Parcel always has a
     * cmd, because a null cmd is written as UPLOAD_ZT_LOG.
     */
    private CMD cmd;
    private String platform;
    private String os;
    private long delayRange;
    private int updateType;

    /**
     * updateType takes the command type's code, which encode sends. All other fields keep their
     * defaults. idList stays null, which both encode and writeToParcel accept.
     */
    public UpdateStatusMessage(CommandType commandType, OperationType operationType) {
        this.commandType = commandType;
        this.operationType = operationType;
        this.updateType = commandType.getValue();
    }

    /**
     * Parses the JSON made by encode. Missing string keys become "" through optString, missing
     * numbers become 0, and unknown updateType or operationType codes map to the enums' UNKNOWN
     * constant. A JSONException stops parsing at that point, and the fields set before it are
     * kept.
     */
    public UpdateStatusMessage(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // The wire key is "uid" while the field is id, and encode writes the same key.
            this.id = jsonObj.optString("uid");
            this.version = jsonObj.optLong("version");
            this.extra = jsonObj.optString("extra");
            this.targetId = jsonObj.optString("targetId");
            this.conversationType = jsonObj.optInt("conversationType");
            // For example, "updateType": 20 matches no CommandType code, so commandType becomes
            // UNKNOWN while the updateType field below still keeps 20.
            if (jsonObj.has("updateType"))
                this.commandType = CommandType.valueOf(jsonObj.optInt("updateType"));
            if (jsonObj.has("operationType"))
                this.operationType = OperationType.valueOf(jsonObj.optInt("operationType"));

            // idList is always replaced here by a new list, which is empty when the key is missing
            // or the array has no entries, so after a full parse idList is never null.
            JSONArray jsonArray = jsonObj.optJSONArray("idList");
            idList = new ArrayList<>();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString returns the string form of any element that is not a string, so 42
                    // is added as "42".
                    idList.add(jsonArray.getString(i));
                }
            }
            if (jsonObj.has("content"))
                this.content = jsonObj.optString("content");
            // A command string that is not recognised maps to UPLOAD_ZT_LOG rather than to null.
            if (jsonObj.has("cmd"))
                this.cmd = CMD.valueOfByContent(jsonObj.optString("cmd"));
            this.platform = jsonObj.optString("platform");
            this.os = jsonObj.optString("os");
            this.delayRange = jsonObj.optLong("delayRange");
            this.updateType = jsonObj.optInt("updateType");

        } catch (JSONException e) {
            SLog.e("Teams-Message", "UpdateStatusMessage", "JSONException " + e.getMessage());
        }
    }

    /**
     * JSONObject.put removes a key whose value is null, so null string fields are dropped. For
     * example, a message without a targetId sends no "targetId" key, and the receiver decodes it
     * as "". The id is sent after getExpression has rewritten it.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            // The null check keeps null away from Pattern.matcher, which does not accept null.
            jsonObj.put("uid", getId() == null ? null : getExpression(getId()));
            jsonObj.put("version", getVersion());
            jsonObj.put("extra", getExtra());
            jsonObj.put("targetId", getTargetId());
            jsonObj.put("conversationType", getConversationType());
            if (getCommandType() != null)
                jsonObj.put("updateType", getCommandType().getValue());
            if (getOperationType() != null)
                jsonObj.put("operationType", getOperationType().getValue());


            // The array is added only when idList has entries, so an empty or null list sends no
            // "idList" key, and the decoder turns either case into an empty list.
            JSONArray jsonArray = new JSONArray();
            if (getIdList() != null && getIdList().size() > 0) {
                for (String value : getIdList()) {
                    jsonArray.put(value);
                }
                jsonObj.put("idList", jsonArray);
            }
            jsonObj.put("content", getContent());
            if (getCmd() != null)
                jsonObj.put("cmd", getCmd().getCmdContent());
            jsonObj.put("platform", getPlatform());
            jsonObj.put("os", getOs());
            jsonObj.put("delayRange", getDelayRange());
            // This put replaces the "updateType" written from commandType above. The receiver
            // therefore gets the updateType field, which the command type constructor sets to the
            // command type's code and setUpdateType may change.
            jsonObj.put("updateType", getUpdateType());


        } catch (JSONException e) {
            // A failure here is only logged, and the keys put so far are still sent.
            Log.e("JSONException", e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            SLog.e("Teams-Message", "UpdateStatusMessage", "UnsupportedEncodingException ", e);
        }
        // Returned only when UTF-8 encoding fails, which gives callers an empty payload instead of
        // null.
        return new byte[0];
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public List<String> getIdList() {
        return idList;
    }

    /**
     * These overrides replace the inherited extra with this class's own field, which encode, the
     * decoder and the parcel all use.
     */
    @Override
    public String getExtra() {
        return extra;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public CMD getCmd() {
        return cmd;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOs() {
        return os;
    }

    public long getDelayRange() {
        return delayRange;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    // 将 [/uXXXX] 形式的编码替换为对应字符
    private String getExpression(String result) {

        // Example: "a[/u41]b" matches "[/u41]", group 1 is "41", and the result is "aAb". Text
        // with no match comes back unchanged through appendTail. The pattern is compiled again on
        // every call.
        Pattern pattern = Pattern.compile("\\[/u([0-9A-Fa-f]+)\\]");
        Matcher matcher = pattern.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String digit = matcher.group(1);
            // quoteReplacement is needed because a decoded character can be a dollar sign or a
            // backslash (from [/u24] or [/u5C]), which appendReplacement would otherwise read as a
            // group reference or an escape.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(toExpressionChar(digit)));
        }
        matcher.appendTail(sb);

        Log.d("getExpression--", sb.toString());

        return sb.toString();
    }


    /**
     * Parses the hex digits as a code point and turns it into one char, or two surrogate chars
     * above 0xFFFF. Digits beyond int range throw NumberFormatException, and code points above
     * 0x10FFFF throw IllegalArgumentException; encode catches neither of them.
     */
    private String toExpressionChar(String key) {
        StringBuilder ex = new StringBuilder();
        ex.append(Character.toChars(Integer.parseInt(key, 16)));
        return String.valueOf(ex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor. A null enum is written as -1, a code that no
     * constant uses (UNKNOWN is -111), so it reads back as null. A null cmd is written as
     * UPLOAD_ZT_LOG's string and a null idList as an empty list, so both of those come back
     * non-null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeLong(this.version);
        dest.writeString(this.extra);
        dest.writeString(this.targetId);
        dest.writeInt(this.conversationType);
        dest.writeInt(this.commandType == null ? -1 : this.commandType.getValue());
        dest.writeInt(this.operationType == null ? -1 : this.operationType.getValue());
        dest.writeString(this.content);
        dest.writeString(this.cmd == null ? CMD.UPLOAD_ZT_LOG.cmdContent : this.cmd.getCmdContent());
        dest.writeString(this.platform);
        dest.writeString(this.os);
        dest.writeLong(this.delayRange);
        ParcelUtils.writeListToParcel(dest, this.idList == null ? new ArrayList<>() : this.idList);
        dest.writeInt(this.updateType);
    }

    /**
     * Leaves commandType, operationType, cmd and idList null and every number at 0, and encode
     * still sends "updateType": 0 because it writes the int field in every case.
     */
    public UpdateStatusMessage() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A stored -1 restores null, and
     * any other code goes through valueOf, so a code the enum lacks becomes UNKNOWN.
     */
    protected UpdateStatusMessage(Parcel in) {
        this.id = in.readString();
        this.version = in.readLong();
        this.extra = in.readString();
        this.targetId = in.readString();
        this.conversationType = in.readInt();
        int tmpCommandType = in.readInt();
        int tmpOperationType = in.readInt();
        this.commandType = tmpCommandType == -1 ? null : CommandType.valueOf(tmpCommandType);
        this.operationType = tmpOperationType == -1 ? null : OperationType.valueOf(tmpOperationType);
        this.content = in.readString();
        this.cmd = CMD.valueOfByContent(in.readString());
        this.platform = in.readString();
        this.os = in.readString();
        this.delayRange = in.readLong();
        this.idList = ParcelUtils.readListFromParcel(in, String.class);
        this.updateType = in.readInt();
    }

    /**
     * Android uses this to rebuild messages through the protected Parcel constructor.
     */
    public static final Creator<UpdateStatusMessage> CREATOR = new Creator<UpdateStatusMessage>() {
        @Override
        public UpdateStatusMessage createFromParcel(Parcel source) {
            return new UpdateStatusMessage(source);
        }

        @Override
        public UpdateStatusMessage[] newArray(int size) {
            return new UpdateStatusMessage[size];
        }
    };

    @Override
    public String toString() {
        return "UpdateStatusMessage{" +
                "id='" + id + '\'' +
                ", extra='" + extra + '\'' +
                ", version=" + version +
                ", commandType=" + commandType +
                ", operationType=" + operationType +
                ", idList=" + idList +
                ", targetId='" + targetId + '\'' +
                ", conversationType=" + conversationType +
                ", content='" + content + '\'' +
                ", cmd=" + cmd +
                ", platform='" + platform + '\'' +
                ", os='" + os + '\'' +
                ", delayRange=" + delayRange +
                ", updateType=" + updateType +
                '}';
    }



    /**
     * Wire codes for the update being announced, read from and written to "updateType". The codes
     * are not contiguous: 18 to 20, 22, 24, 27 and 33 have no constant, so valueOf maps them to
     * UNKNOWN.
     */
    public enum CommandType {

        UNKNOWN("unknown type", -111),
        Fav_Group_Updated("Fav group updated", 1),
        Fav_Contact_Updated("Fav contact updated", 2),
        Conversation_Setting_Updated("Conversation setting updated", 3),
        Company_Updated("Company updated", 4),
        Depart_Updated("Department updated", 5),
        Duty_Updated("Duty updated", 6),
        User_Setting_Updated("User setting updated", 7),
        Staff_Updated("staff updated", 8),
        Password_Updated("Password updated", 9),
        Depart_Member_Updated("Depart member updated", 10),
        User_Update("User Update", 11),
        Configuration_Update("Configuration Update", 12),
        Username_Updated("Username updated", 13),
        Fav_Content("fav content updated", 14),
        Conversation_Unread_Updated("conversation unread updated", 15),
        To_Do_Num_Updated("approval unread updated", 16),
        Task_Num_Updated("task unread updated", 17),

        App_Robot_Updated("app robot info updated", 21),
        APP_CMD("app cmd message", 23),
        APP_TASK_REFRESH("app task refresh", 25),
        APP_READ_RECEIPT_CONFIG("app read receipt config", 26),
        APP_SYNC_MESSAGE_ABOUT_INTELLIGENCE_ASSISTANT_EVALUATE("app intelligence assistant evaluate", 28),
        APP_SYNC_MESSAGE_SPECIAL_ATTENTION_STATUS("sync special attention status",29),
        APP_SYNC_MESSAGE_SPECIAL_ATTENTION_OPERATION("sync special attention operation status",30),
        APP_SYNC_PUBLIC_SERVICE_APPS("sync public_service_apps",31),
        APP_SYNC_PERSONAL_PENDANT("sync personal pendant",32),
        APP_SYNC_PERSONAL_QR_CODE_REFRESH("sync personal qr code refresh", 34),//个人二维码更新通知
        APP_SYNC_PERSONAL_QR_CODE_SCAN_RESULT("sync personal qr code scan result", 35),//个人二维码扫码结果推送了通知
        UPDATE_GROUP_INFO("Update Group Info", 36);
        private String name;
        private int value;

        CommandType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Enum constants are shared, so a change here affects every holder of the constant and
         * what valueOf(int) matches from then on.
         */
        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String) with a linear scan that returns the first
         * constant with the given code, or UNKNOWN, and never null.
         */
        public static CommandType valueOf(int code) {
            for (CommandType vipType : CommandType.values()) {
                if (code == vipType.getValue()) {
                    return vipType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Codes sent under "operationType". Because 0 is a real constant (FAVORITES_ADD), the parcel
     * marks null with -1 instead of 0.
     */
    public enum OperationType {

        UNKNOWN("unknown type", -111),
        FAVORITES_ADD("Favorites add", 0),
        FAVORITES_DELETE("Favorites delete", 1),
        FAVORITES_DELETE_ALL("delete all", 2),
        SPECIAL_ATTENTION_REMIND_CLOSE_SOMEONE("close someone", 3),
        SPECIAL_ATTENTION_REMIND_DELETE_ALL("delete all remind", 4);
        private String name;
        private int value;

        OperationType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        /**
         * Uses the same lookup as CommandType.valueOf, so any code other than 0 to 4 gives
         * UNKNOWN.
         */
        public static OperationType valueOf(int code) {
            for (OperationType vipType : OperationType.values()) {
                if (code == vipType.getValue()) {
                    return vipType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Log-upload commands, matched by their string content under the "cmd" key.
     */
    public enum CMD {
        UPLOAD_ZT_LOG("UploadZTLog") ,
        UPLOAD_TEAMS_LOG("UploadTeamsLog");

        private String cmdContent;

        CMD(String cmdContent) {
            this.cmdContent = cmdContent;
        }

        public String getCmdContent() {
            return cmdContent;
        }

        public void setCmdContent(String cmdContent) {
            this.cmdContent = cmdContent;
        }


        /**
         * TextUtils.equals accepts null, so a null or unmatched string returns UPLOAD_ZT_LOG, the
         * same default that writeToParcel writes for a null cmd.
         */
        public static CMD valueOfByContent(String content) {
            for (CMD cmd : CMD.values()) {
                if (TextUtils.equals(content, cmd.cmdContent)) {
                    return cmd;
                }
            }
            return UPLOAD_ZT_LOG;
        }
    }

    /**
     * Short content strings for the kinds of log a command can target, looked up by
     * valueOfByContent.
     */
    public enum CmdContent {
        UPLOAD_VPN_LOG("vpn"),
        UPLOAD_TEAMS_LOG("all"),
        UPLOAD_MEETING_LOG("metting"),
        UPLOAD_HTTP_LOG("api");
        private String content;

        CmdContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Works like CMD.valueOfByContent but falls back to UPLOAD_VPN_LOG: "api" gives
         * UPLOAD_HTTP_LOG, and "x" gives UPLOAD_VPN_LOG.
         */
        public static CmdContent valueOfByContent(String content) {
            for (CmdContent cmd : CmdContent.values()) {
                if (TextUtils.equals(content, cmd.content)) {
                    return cmd;
                }
            }
            return UPLOAD_VPN_LOG;
        }
    }
}
