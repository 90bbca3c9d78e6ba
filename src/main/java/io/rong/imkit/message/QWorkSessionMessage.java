/*
 * Models a shared work-session card: title, summary, session and file counts, file names and a
 * remote URL, plus the base class's user and mention info. The byte-array constructor decodes
 * UTF-8 JSON, cutting the summary to 100 characters and dropping empty file names. encode writes
 * JSON back and skips null fields. The Parcel pair stores every field in one fixed order. Display
 * helpers build a digest line and a count line from string resources. The constructors and the
 * setter keep fileNames non-null.
 */
package io.rong.imkit.message;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imkit.R;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QWork 会话消息
 */
@MessageTag(value = "SK:QWorkSession", flag = MessageTag.ISCOUNTED)
public class QWorkSessionMessage extends MessageContent implements Parcelable {

    public static final String OBJECT_NAME = "SK:QWorkSession";

    private static final String TAG = "QWorkSessionMessage";

    /**
     * Applied only when decoding JSON. setSummary and encode do not shorten, so a 150-character
     * summary set locally is sent whole, and the receiver keeps only its first 100 characters.
     */
    private static final int SUMMARY_MAX_LENGTH = 100;

    private String title;
    private String summary;
    private int sessionCount;
    private int fileCount;
    /**
     * Starts as an empty list so that a no-argument instance never exposes null. The Parcel
     * constructor and setFileNames restore this rule.
     */
    private List<String> fileNames = new ArrayList<>();
    private String remoteUrl;

    public QWorkSessionMessage() {
    }

    /**
     * Read order must match writeToParcel: title, summary, sessionCount, fileCount, file-name
     * list, remoteUrl, then user info and mention info.
     */
    public QWorkSessionMessage(Parcel in) {
        title = ParcelUtils.readFromParcel(in);
        summary = ParcelUtils.readFromParcel(in);
        sessionCount = in.readInt();
        fileCount = in.readInt();
        fileNames = in.createStringArrayList();
        // createStringArrayList can return null, so this falls back to an empty list to keep
        // fileNames non-null.
        if (fileNames == null) {
            fileNames = new ArrayList<>();
        }
        remoteUrl = ParcelUtils.readFromParcel(in);

        this.setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
        this.setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
    }

    public QWorkSessionMessage(byte[] data) {
        if (data == null) {
            // Null data returns an instance with null strings, zero counts and the empty default
            // list.
            return;
        }
        String jsonStr = new String(data, StandardCharsets.UTF_8);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A null fallback keeps absent keys null instead of "", so encode later omits them
            // again.
            title = jsonObject.optString("title", null);
            String summary = jsonObject.optString("summary", null);
            if (summary != null && summary.length() > SUMMARY_MAX_LENGTH) {
                summary = summary.substring(0, SUMMARY_MAX_LENGTH);
            }
            this.summary = summary;
            sessionCount = jsonObject.optInt("sessionCount", 0);
            fileCount = jsonObject.optInt("fileCount", 0);
            // readFileNames always returns a fresh list, including when "fileNames" is absent or
            // not an array.
            fileNames = readFileNames(jsonObject.optJSONArray("fileNames"));
            remoteUrl = jsonObject.optString("remoteUrl", null);

            if (jsonObject.has("user")) {
                // getJSONObject throws if "user" is not an object; the catch logs it and keeps the
                // fields parsed so far.
                UserInfo userInfo = parseJsonToUserInfo(jsonObject.getJSONObject("user"));
                this.setUserInfo(userInfo);
            }

            if (jsonObject.has("mentionedInfo")) {
                MentionedInfo mentionedInfo = parseJsonToMentionInfo(jsonObject.getJSONObject("mentionedInfo"));
                this.setMentionedInfo(mentionedInfo);
            }
        } catch (JSONException e) {
            SLog.e("Teams-Message", TAG, "decode error", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The counts are always written, even as 0. Strings appear only when non-null, and
            // fileNames only when non-empty, so an empty list decodes back as an empty list.
            jsonObject.put("sessionCount", sessionCount);
            jsonObject.put("fileCount", fileCount);
            if (title != null) {
                jsonObject.put("title", title);
            }
            if (summary != null) {
                jsonObject.put("summary", summary);
            }
            if (fileNames != null && !fileNames.isEmpty()) {
                jsonObject.put("fileNames", new JSONArray(fileNames));
            }
            if (remoteUrl != null) {
                jsonObject.put("remoteUrl", remoteUrl);
            }
            if (this.getJSONUserInfo() != null) {
                jsonObject.putOpt("user", this.getJSONUserInfo());
            }
            if (this.getJsonMentionInfo() != null) {
                jsonObject.putOpt("mentionedInfo", this.getJsonMentionInfo());
            }
        } catch (JSONException e) {
            SLog.e("Teams-Message", TAG, "encode error", e);
        }
        // The output is UTF-8, matching the decoding in the byte-array constructor.
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String conversationDigest() {
        // Delegates using the application context held by BaseApplication.
        return conversationDigest(BaseApplication.application);
    }

    public String conversationDigest(Context context) {
        String summary = "";
        // The title wins when it is non-empty; otherwise the summary is used, even when it is "".
        // Example: title "" and summary "notes" give the share tag in brackets followed by
        // "notes".
        if (!TextUtils.isEmpty(this.title)) {
            summary = this.title;
        } else if (this.summary != null) {
            summary = this.summary;
        }

        // A null context uses a built-in label instead of the string resource, so the digest never
        // fails for lack of a context.
        String shareTag = context != null
                ? context.getString(R.string.rc_qwork_share)
                : "QWork分享";
        return "[" + shareTag + "]" + summary;
    }

    public String countText(Context context) {
        // Returns "" without a context because both labels come from resources.
        if (context == null) {
            return "";
        }

        List<String> items = new ArrayList<>();
        // Zero or negative counts are left out. Example: 2 sessions and 0 files give only the
        // session label; with both positive, the two labels are joined by "·".
        if (sessionCount > 0) {
            items.add(context.getString(R.string.rc_qwork_session_count, sessionCount));
        }
        if (fileCount > 0) {
            items.add(context.getString(R.string.rc_qwork_file_count, fileCount));
        }
        return TextUtils.join("·", items);
    }

    public boolean hasFileNames() {
        // True only when at least one entry is non-empty; a list holding only "" returns false.
        if (fileNames == null) {
            return false;
        }
        for (String name : fileNames) {
            if (!TextUtils.isEmpty(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps non-empty entries in array order. Example: ["a.pdf", "", "b.doc"] gives two names.
     */
    private static List<String> readFileNames(JSONArray jsonArray) {
        List<String> names = new ArrayList<>();
        if (jsonArray == null) {
            return names;
        }

        for (int index = 0; index < jsonArray.length(); index++) {
            String name = jsonArray.optString(index, "");
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return names;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(List<String> fileNames) {
        // Null becomes an empty list so that writeToParcel and hasFileNames have a list to work
        // with.
        this.fileNames = fileNames == null ? new ArrayList<>() : fileNames;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, title);
        ParcelUtils.writeToParcel(dest, summary);
        dest.writeInt(sessionCount);
        dest.writeInt(fileCount);
        // Writes an empty list in place of null so the Parcel layout stays the same.
        dest.writeStringList(fileNames == null ? new ArrayList<String>() : fileNames);
        ParcelUtils.writeToParcel(dest, remoteUrl);

        // User and mention info are written last through ParcelUtils and read back last, with
        // their classes, in the Parcel constructor.
        ParcelUtils.writeToParcel(dest, this.getUserInfo());
        ParcelUtils.writeToParcel(dest, this.getMentionedInfo());
    }

    public static final Creator<QWorkSessionMessage> CREATOR = new Creator<QWorkSessionMessage>() {
        @Override
        public QWorkSessionMessage createFromParcel(Parcel source) {
            return new QWorkSessionMessage(source);
        }

        @Override
        public QWorkSessionMessage[] newArray(int size) {
            return new QWorkSessionMessage[size];
        }
    };
}
