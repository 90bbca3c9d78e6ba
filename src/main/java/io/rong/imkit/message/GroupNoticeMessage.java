/*
 * Carries a group notice: its text content, an action code, and optional sender user and mention
 * data. The fields travel as JSON on the wire and as a parcel inside the app. The byte constructor
 * reads the fields that encode writes, and encode first expands [/u…] hex tokens in the content
 * into characters through getEmotion. After the base-class data, the parcel methods write and read
 * the action code, content, user info and mention info in that order, and the two must change
 * together. getSearchableWord exposes the content for search.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "RCE:GrpNoticeNtfy")
public class GroupNoticeMessage extends BaseGroupNotifyMessage {
    private static final String TAG = "GroupNoticeMessage";
    private GroupNoticeActionType actionType;
    private String content;

    public GroupNoticeMessage(byte[] data) {
        super(data);
        String str = new String(data);

        try {
            JSONObject jsonObject = new JSONObject(str);
            // optString gives "" for a missing "content"; optInt gives 0 for a missing "action",
            // which resolves to ACTION_UNSUPPORT.
            this.content = jsonObject.optString("content");
            this.actionType = GroupNoticeActionType.getActionType(jsonObject.optInt("action"));
            // has() keeps user and mention data optional; if "user" is present but not an object,
            // getJSONObject throws and the mentionedInfo step is skipped, while content and action
            // stay set.
            if (jsonObject.has("user")) {
                this.setUserInfo(this.parseJsonToUserInfo(jsonObject.getJSONObject("user")));
            }

            if (jsonObject.has("mentionedInfo")) {
                this.setMentionedInfo(this.parseJsonToMentionInfo(jsonObject.getJSONObject("mentionedInfo")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            // Tokens are expanded only on encode, so content read from bytes or a parcel keeps any
            // [/u…] text as received.
            jsonObj.put("content",getEmotion(getContent()));
            jsonObj.put("action", actionType.value);
            // user and mentionedInfo are written only when present, matching the has() checks in
            // the byte constructor.
            if (getJSONUserInfo() != null) {
                jsonObj.putOpt("user", getJSONUserInfo());
            }

            if (getJsonMentionInfo() != null) {
                jsonObj.putOpt("mentionedInfo", getJsonMentionInfo());
            }
        } catch (JSONException e) {
            SLog.e("Teams-Message", "GroupNoticeMessage", "JSONException " + e.getMessage());
        }

        try {
            // UTF-8 support is required on every Java platform, so the null return below needs
            // getBytes to fail with UnsupportedEncodingException.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String getEmotion(String str) {
        String regEx="\\[/u([0-9A-Fa-f]+)\\]";// 将 [/uXXXX] 形式的十六进制码点替换为对应字符
        Pattern p = Pattern.compile(regEx);
        // Example: "hi [/u41]" matches with group(1) "41", giving 0x41 = 65 and "A", so the result
        // is "hi A". Text between matches is copied unchanged by appendReplacement and appendTail.
        Matcher m = p.matcher(str);
        StringBuffer sb = new StringBuffer();
        // Integer.parseInt throws for hex runs beyond int range, and Character.toChars throws for
        // code points above 0x10FFFF, e.g. "[/u110000]". Such a token is kept as it is.
        while(m.find()) {
            String expr;
            try {
                expr = String.valueOf(Character.toChars(Integer.parseInt(m.group(1), 16)));
            } catch (IllegalArgumentException e) {
                expr = m.group(0);
            }
            // appendReplacement reads $ and \ as group references and escapes; "[/u24]" expands to
            // "$", which would throw without quoteReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(expr));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String getContent() {
        return content;
    }

    public GroupNoticeActionType getActionType() {
        return actionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null actionType, possible after a failed JSON parse, is written as ACTION_UNSUPPORT's
        // code, so it reads back as that constant.
        if (actionType == null) {
            dest.writeInt(GroupNoticeActionType.ACTION_UNSUPPORT.value);
        } else {
            dest.writeInt(actionType.value);
        }
        dest.writeString(this.content);
        ParcelUtils.writeToParcel(dest, this.getUserInfo());
        ParcelUtils.writeToParcel(dest, this.getMentionedInfo());
    }

    protected GroupNoticeMessage(Parcel in) {
        super(in);
        // Reads in exactly the order writeToParcel writes.
        this.actionType = GroupNoticeActionType.getActionType(in.readInt());
        this.content = in.readString();
        this.setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        this.setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    public static final Parcelable.Creator<GroupNoticeMessage> CREATOR = new Parcelable.Creator<GroupNoticeMessage>() {
        @Override
        public GroupNoticeMessage createFromParcel(Parcel source) {
            return new GroupNoticeMessage(source);
        }

        @Override
        public GroupNoticeMessage[] newArray(int size) {
            return new GroupNoticeMessage[size];
        }
    };

    @Override
    public List<String> getSearchableWord() {
        // A single entry: the stored content, unexpanded; it is null if content was never set.
        List<String> words = new ArrayList<>();
        words.add(content);
        return words;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Code 1 maps to ACTION_PUBLISH; every other code, including 0, resolves to ACTION_UNSUPPORT
     * through getActionType.
     */
    public enum GroupNoticeActionType {
        ACTION_UNSUPPORT(0, "UnSupport"),
        ACTION_PUBLISH(1, "Publish");

        private int value;
        private String msg;

        GroupNoticeActionType(int value, String msg) {
            this.value = value;
            this.msg = msg;
        }

        public static GroupNoticeActionType getActionType(int code) {
            for (GroupNoticeActionType action : GroupNoticeActionType.values()) {
                if (action.value == code) {
                    return action;
                }
            }
            return ACTION_UNSUPPORT;
        }
    }

}
