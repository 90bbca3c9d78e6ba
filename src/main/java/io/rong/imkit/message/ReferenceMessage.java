/*
 * Wraps a quoted message: the quoting user's id, the reply text, and the quoted content with its
 * type name (objName), plus the ids of the quoted message and its target. obtainMessage builds one
 * and derives objName from the content's class. encode writes the fields and nests the content's
 * own JSON under "content". The byte[] constructor reads them back and uses objName to choose
 * which class decodes "content". The Parcel constructor and writeToParcel must keep the same
 * nine-slot order. The media accessors reach through to the content only when objName is
 * "RC:FileMsg".
 */
package io.rong.imkit.message;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imkit.feature.reference.ReferenceImageMessageHandler;
import io.rong.imlib.MessageTag;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引用消息
 */
@MessageTag(value = "RCE:ReferenceMsg",
        flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED,
        messageHandler = ReferenceImageMessageHandler.class)
public class ReferenceMessage extends MediaMessageContent {
    private static final String TAG = "ReferenceMessage";

    private String text;

    /**
     * The quoted content. Its class must agree with objName, both for decoding and for the
     * FileMessage casts in the media accessors.
     */
    private MessageContent content;

    private String userId;

    /**
     * Type name of the quoted content as stored on the wire. The byte[] constructor uses it to
     * pick the decoder for "content".
     */
    private String objName;

    private String referMessageUid;

    private String referTargetId;

    /**
     * 扩展信息
     */
    private String extra;

    private ReferenceMessage() {
    }

    /**
     * @param userId  发起引用消息的用户 id
     * @param content 要引用的内容
     */
    private ReferenceMessage(String userId,
                             MessageContent content) {
        this.userId = userId;
        this.content = content;
        // The checks take the first class that matches. Content of any class not listed leaves
        // objName null; encode then omits "objName", and decoding skips the content.
        if (content instanceof TextMessage) {
            objName = "RC:TxtMsg";
        } else if (content instanceof ImageMessage) {
            objName = "RC:ImgMsg";
        } else if (content instanceof GIFMessage) {
            objName = "RC:GIFMsg";
        } else if (content instanceof FileMessage) {
            objName = "RC:FileMsg";
        } else if (content instanceof RichContentMessage) {
            objName = "RC:ImgTextMsg";
        } else if (content instanceof OGUrlParserContentMessage) {
            objName = "SK:OgUrlMsg";
        } else if (content instanceof LocationMessage) {
            objName = "RC:LBSMsg";
        } else if (content instanceof DeltaContentMessage) {
            objName = "SK:RichTextMsg";
        } else if (content instanceof T5tReferenceTextMessage) {
            objName = "SK:RefContent";
        } else if (content instanceof QWorkSessionMessage) {
            objName = "SK:QWorkSession";
        }
    }

    /**
     * Returns null instead of throwing when either argument is null. The reply text and the
     * referenced ids are set afterwards through setters or buildSendText.
     */
    public static ReferenceMessage obtainMessage(String userId,
                                                 MessageContent content) {
        if (userId == null || content == null) {
            return null;
        }
        return new ReferenceMessage(userId, content);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {

            // Each key is written only when its value is non-null, so an absent key means null.
            // This pairs with the has() checks in the byte[] constructor.
            if (getUserId() != null)
                jsonObj.put("userId", getUserId());
            if (getEditSendText() != null)
                jsonObj.put("text", getEditSendText());
            if (getObjName() != null)
                jsonObj.put("objName", getObjName());
            if (getReferMessageUid() != null)
                jsonObj.put("referMessageUid", getReferMessageUid());
            if (getReferTargetId() != null)
                jsonObj.put("referTargetId", getReferTargetId());
            if (getReferenceContent() != null) {
                // The quoted content is encoded by its own class and nested as a JSON object, not
                // as a string. If those bytes are not a JSON object, the JSONException skips the
                // remaining keys: extra, user and mentionedInfo.
                byte[] contentJson = getReferenceContent().encode();
                String field = new String(contentJson, "UTF-8");
                jsonObj.putOpt("content", new JSONObject(field));
            }
            if (getExtra() != null)
                jsonObj.put("extra", getExtra());

            // User info and mentions are carried on the wrapper itself, separate from any copy
            // inside the quoted content.
            if (getJSONUserInfo() != null)
                jsonObj.putOpt("user", getJSONUserInfo());

            if (getJsonMentionInfo() != null)
                jsonObj.putOpt("mentionedInfo", getJsonMentionInfo());

        } catch (JSONException e) {
            SLog.e("Teams-Message", "ReferenceMessage", e.getMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Reached even after a caught exception, so encode returns whatever keys were put
            // before the failure.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public ReferenceMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("userId"))
                setUserId(jsonObj.getString("userId"));
            if (jsonObj.has("text"))
                setEditSendText(jsonObj.getString("text"));
            if (jsonObj.has("objName"))
                setObjName(jsonObj.getString("objName"));
            if (jsonObj.has("referMessageUid"))
                setReferMessageUid(jsonObj.getString("referMessageUid"));
            if (jsonObj.has("referTargetId"))
                setReferTargetId(jsonObj.getString("referTargetId"));
            // Content is rebuilt only when an objName was read. An objName missing from the list
            // below leaves content null. For example, {"objName":"RC:ImgMsg","content":{...}}
            // builds an ImageMessage from the nested object's bytes.
            if (jsonObj.has("content") && (getObjName() != null)) {
                byte[] contentData = ((JSONObject) jsonObj.get("content")).toString()
                        .getBytes("UTF-8");
                // These names must stay in step with the instanceof chain in the two-argument
                // constructor, or a quoted type that encodes will not decode.
                if (getObjName().equals("RC:TxtMsg")) {
                    setContent(new TextMessage(contentData));
                } else if (getObjName().equals("SK:RefContent")) {
                    setContent(new T5tReferenceTextMessage(contentData));
                } else if (getObjName().equals("RC:ImgMsg")) {
                    setContent(new ImageMessage(contentData));
                } else if (getObjName().equals("RC:GIFMsg")) {
                    setContent(new GIFMessage(contentData));
                } else if (getObjName().equals("RC:FileMsg")) {
                    setContent(new FileMessage(contentData));
                } else if (getObjName().equals("RC:ImgTextMsg")) {
                    setContent(new RichContentMessage(contentData));
                } else if (getObjName().equals("SK:OgUrlMsg")) {
                    setContent(new OGUrlParserContentMessage(contentData));
                } else if (getObjName().equals("SK:RichTextMsg")) {
                    setContent(new DeltaContentMessage(contentData));
                } else if (getObjName().equals("SK:QWorkSession")) {
                    setContent(new QWorkSessionMessage(contentData));
                } else if (getObjName().equals("RC:LBSMsg")) {
                    setContent(new LocationMessage(contentData));
                }
            }
            if (jsonObj.has("extra")) {
                setExtra(jsonObj.getString("extra"));
            }

            if (jsonObj.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }

            if (jsonObj.has("mentionedInfo")) {
                setMentionedInfo(parseJsonToMentionInfo(jsonObj.getJSONObject("mentionedInfo")));
            }

        } catch (JSONException e) {
            // Parsing stops at the failing key. Fields set before it are kept, and the ones after
            // it stay null.
            SLog.e("Teams-Message", "ReferenceMessage", "JSONException " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public ReferenceMessage(Parcel in) {

        // Slots are read in exactly the order writeToParcel writes them. Adding a field means
        // adding it at the same position on both sides.
        setUserId(in.readString());                                                 // userId
        setEditSendText(in.readString());                                           // text
        setObjName(in.readString());                                                // objName
        setReferMessageUid(in.readString());                                        // referMessageUid
        setReferTargetId(in.readString());                                          // referTargetId
        setContent(ParcelUtils.readFromParcel(in, MessageContent.class));     // content
        setExtra(in.readString());                                                  // extra
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));          // UserInfo
        setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));  // MentionedInfo
    }

    public static final Creator<ReferenceMessage> CREATOR = new Creator<ReferenceMessage>() {

        @Override
        public ReferenceMessage createFromParcel(Parcel source) {
            return new ReferenceMessage(source);
        }

        @Override
        public ReferenceMessage[] newArray(int size) {
            return new ReferenceMessage[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: userId, text, objName, referMessageUid, referTargetId, content, extra, user
        // info, mentions. It must match the Parcel constructor slot for slot.
        ParcelUtils.writeToParcel(dest, getUserId());
        ParcelUtils.writeToParcel(dest, getEditSendText());
        ParcelUtils.writeToParcel(dest, getObjName());
        ParcelUtils.writeToParcel(dest, getReferMessageUid());
        ParcelUtils.writeToParcel(dest, getReferTargetId());
        ParcelUtils.writeToParcel(dest, getReferenceContent());
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
        ParcelUtils.writeToParcel(dest, getMentionedInfo());
    }

    public MessageContent getReferenceContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    @Override
    public Uri getLocalPath() {
        // The cast relies on content being a FileMessage whenever objName is "RC:FileMsg". That
        // holds when objName was derived or decoded together with the content; setObjName and
        // setContent change them separately.
        if (TextUtils.equals("RC:FileMsg", objName)) {
            return ((FileMessage) content).getLocalPath();
        }
        return null;
    }

    @Override
    public Uri getMediaUrl() {
        if (TextUtils.equals("RC:FileMsg", objName)) {
            return ((FileMessage) content).getMediaUrl();
        }
        return null;
    }

    @Override
    public void setMediaUrl(Uri mMediaUrl) {
        // Any objName other than "RC:FileMsg" makes this a no-op, so a URL set on non-file content
        // is dropped.
        if (TextUtils.equals("RC:FileMsg", objName)) {
            ((FileMessage) content).setMediaUrl(mMediaUrl);
        }
    }

    @Override
    public void setLocalPath(Uri mLocalPath) {
        if (TextUtils.equals("RC:FileMsg", objName)) {
            ((FileMessage) content).setLocalPath(mLocalPath);
        }
    }

    @Override
    public String getExtra() {
        return extra;
    }

    @Override
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses TextUtils.equals like the checks above, so a null objName is accepted.
     */
    @Override
    public String getName() {
        // For non-file content, and when objName is null, the name is null.
        if (TextUtils.equals("RC:FileMsg", objName)) {
            return ((FileMessage) content).getName();
        }
        return null;
    }

    @Override
    public void setName(String name) {

        if (TextUtils.equals("RC:FileMsg", objName)) {
            ((FileMessage) content).setName(name);
        }
    }

    public String getEditSendText() {
        return text;
    }

    public void setEditSendText(String referenceText) {
        this.text = referenceText;
    }

    public String getObjName() {
        return objName;
    }

    public String getReferTargetId() {
        return referTargetId;
    }

    public void setReferTargetId(String referTargetId) {
        this.referTargetId = referTargetId;
    }

    public String getReferMessageUid() {
        return referMessageUid;
    }

    public void setReferMessageUid(String referMessageUid) {
        this.referMessageUid = referMessageUid;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    /**
     * Sets the same field as setEditSendText but returns this, so it can be chained after
     * obtainMessage.
     */
    public ReferenceMessage buildSendText(String text) {
        this.text = text;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public List<String> getSearchableWord() {
        // Only the reply text is indexed for search, not the quoted content. A null text still
        // adds one null entry.
        List<String> result = new ArrayList<>();
        result.add(getEditSendText());
        return result;
    }

}
