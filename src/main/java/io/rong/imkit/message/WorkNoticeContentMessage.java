/*
 * Models a work-notice chat message that travels as a JSON payload and as an Android Parcel. The
 * byte-array constructor decodes incoming JSON. On a forwarded message it keeps only the action
 * and invokeAction entries flagged canForward, and drops every trigger, related-article and
 * customer entry. encode writes the fields back as UTF-8 JSON. The Parcel constructor and
 * writeToParcel copy the same fields in one shared order, passing the Delta body through DeltaJson
 * as a string. contentType decides how the body is read: "delta" selects the structured Delta and
 * digest, while any other value treats content as markdown that parseToJson turns into an AST JSON
 * string.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.imparse.core.IMParseCore;
import com.imparse.models.ParseResult;

import io.rong.imkit.delta.Delta;
import io.rong.imkit.delta.mapper.DeltaJson;
import io.rong.imkit.model.WorkNoticeMessageActionInfo;
import io.rong.imkit.model.WorkNoticeMessageCustomerInfo;
import io.rong.imkit.model.WorkNoticeMessageRelatedArticle;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the class with the messaging library under the "SK:WORK_NOTICE" object name, which is
 * the type identifier the payload is matched against.
 */
@MessageTag(
        flag = 3,
        value = "SK:WORK_NOTICE"
)
public class WorkNoticeContentMessage extends MessageContent implements Parcelable {
    private static final String TAG = "WorkNoticeContentMessage";
    private String title;
    private String icon;
    private String image;
    private String content;
    /**
     * Structured body built from the JSON "deltaContent" array or from the parcelled DeltaJson
     * string; stays null when neither source supplies one.
     */
    private Delta deltaContent;
    /**
     * Read from JSON only when a deltaContent array is present, and used as the search text for
     * delta messages in place of content.
     */
    private String digest;
    /**
     * Defaults to "markdown"; only the exact value "delta" makes isDeltaContent true, and that
     * check calls equals on this field, so it must not be null.
     */
    private String contentType = "markdown";
    private int statusType = 0;
    /**
     * The three action lists start empty, so callers of the getters see an empty list rather than
     * null unless a setter or constructor argument supplies null.
     */
    private List<WorkNoticeMessageActionInfo> action = new ArrayList();
    private List<WorkNoticeMessageActionInfo> invokeAction = new ArrayList();
    private List<WorkNoticeMessageActionInfo> triggerAction = new ArrayList();
    private String typeId;
    private String sourceId;
    private String feedbackInfo;
    private int updateType;
    /**
     * When true, the JSON decoder filters which actions and lists are kept; the flag itself is
     * encoded and parcelled unchanged.
     */
    private boolean forwarded;
    private String msgId;
    private String subCategory;
    private String questionCategory;
    private String question;
    private List<WorkNoticeMessageRelatedArticle> dataSourceList = new ArrayList();
    private List<WorkNoticeMessageCustomerInfo> customerInfoList = new ArrayList();

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored on the other, or every later field is read from the wrong offset. contentType is
     * the last field in the parcel.
     */
    protected WorkNoticeContentMessage(Parcel in) {
        this.title = in.readString();
        this.icon = in.readString();
        this.image = in.readString();
        this.content = in.readString();
        this.statusType = in.readInt();
        // TextUtils.isEmpty treats null and "" alike, so the null that writeToParcel writes for a
        // missing Delta leaves deltaContent null instead of being parsed.
        String jsonStr = in.readString();
        if (!TextUtils.isEmpty(jsonStr)) {
            this.deltaContent = DeltaJson.INSTANCE.fromJson(jsonStr);
        }

        this.digest = in.readString();
        this.action = in.createTypedArrayList(WorkNoticeMessageActionInfo.CREATOR);
        this.invokeAction = in.createTypedArrayList(WorkNoticeMessageActionInfo.CREATOR);
        this.triggerAction = in.createTypedArrayList(WorkNoticeMessageActionInfo.CREATOR);
        this.typeId = in.readString();
        this.sourceId = in.readString();
        this.feedbackInfo = in.readString();
        this.updateType = in.readInt();
        // The flag was written as 1 or 0; any non-zero int reads back as true.
        this.forwarded = in.readInt() != 0;
        this.msgId = in.readString();
        this.subCategory = in.readString();
        this.questionCategory = in.readString();
        this.question = in.readString();
        this.dataSourceList = in.createTypedArrayList(WorkNoticeMessageRelatedArticle.CREATOR);
        this.customerInfoList = in.createTypedArrayList(WorkNoticeMessageCustomerInfo.CREATOR);
        // Unlike the JSON path, this replaces the "markdown" default with whatever was written, so
        // a null contentType on the sending side comes back as null here.
        this.contentType = in.readString();
    }

    public WorkNoticeContentMessage(String title, String icon, String image, String content, int statusType,
            List<WorkNoticeMessageActionInfo> action,
            List<WorkNoticeMessageActionInfo> invokeAction, String typeId, String sourceId, String feedbackInfo,
            int updateType, boolean forwarded, String msgId, String subCategory, String questionCategory,
            String question,
            List<WorkNoticeMessageRelatedArticle> dataSourceList,
            List<WorkNoticeMessageCustomerInfo> customerInfoList) {
        // These three lists are reset to empty first; triggerAction stays empty because no
        // argument feeds it, while the other two are then replaced by the caller's lists, stored
        // by reference.
        this.triggerAction = new ArrayList();
        this.dataSourceList = new ArrayList();
        this.customerInfoList = new ArrayList();
        // contentType keeps its "markdown" default and deltaContent and digest stay null, so an
        // object built here is always treated as markdown.
        this.title = title;
        this.icon = icon;
        this.image = image;
        this.content = content;
        this.statusType = statusType;
        this.action = action;
        this.invokeAction = invokeAction;
        this.typeId = typeId;
        this.sourceId = sourceId;
        this.feedbackInfo = feedbackInfo;
        this.updateType = updateType;
        this.forwarded = forwarded;
        this.msgId = msgId;
        this.subCategory = subCategory;
        this.questionCategory = questionCategory;
        this.question = question;
        this.dataSourceList = dataSourceList;
        this.customerInfoList = customerInfoList;
    }

    /**
     * Decodes the JSON payload produced by encode or received from the server; the bytes are
     * turned into a String with the platform default charset.
     */
    public WorkNoticeContentMessage(byte[] data) {
        this.triggerAction = new ArrayList();
        this.dataSourceList = new ArrayList();
        this.customerInfoList = new ArrayList();
        String jsonStr = new String(data);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            this.title = jsonObject.optString("title");
            this.icon = jsonObject.optString("icon");
            this.image = jsonObject.optString("image");
            this.content = jsonObject.optString("content");
            // optInt and optBoolean give 0 and false for missing keys, so absent fields fall back
            // to those values rather than failing the parse.
            this.statusType = jsonObject.optInt("statusType");
            this.forwarded = jsonObject.optBoolean("forwarded");
            if (jsonObject.optString("contentType") != null) {
                this.contentType = jsonObject.optString("contentType");
            }

            // The Delta mapper expects an object, so the bare array is wrapped under a "content"
            // key before parsing; encode unwraps it again when writing.
            if (jsonObject.optJSONArray("deltaContent") != null) {
                JSONObject deltaObject = new JSONObject();
                deltaObject.put("content", jsonObject.optJSONArray("deltaContent"));
                this.deltaContent = DeltaJson.INSTANCE.fromJson(deltaObject.toString());
                // digest is taken only alongside a Delta body; a markdown payload leaves it null
                // even if the key is present.
                this.digest = jsonObject.optString("digest");
            }

            JSONObject tempJo = null;
            JSONArray tempJa = jsonObject.optJSONArray("action");
            // Each list is replaced with a fresh one before filling, so the result reflects only
            // this payload's array.
            this.action = new ArrayList();
            int i;
            if (tempJa != null && tempJa.length() > 0) {
                boolean canForward = false;
                for (i = 0; i < tempJa.length(); ++i) {
                    tempJo = tempJa.getJSONObject(i);
                    canForward = tempJo.optBoolean("canForward");
                    // An entry is kept unless the message is forwarded and the entry lacks
                    // canForward. Example: forwarded=true with three actions whose canForward is
                    // true, false and absent keeps only the first, because optBoolean reads a
                    // missing key as false.
                    if (!this.forwarded || this.forwarded && canForward) {
                        // Action entries carry the three platform links and the send text; the
                        // remaining constructor slots are filled with empty strings and false.
                        WorkNoticeMessageActionInfo actionInfo = new WorkNoticeMessageActionInfo(
                                tempJo.optString("name"), tempJo.optString("androidLink"),
                                tempJo.optString("iosLink"), tempJo.optString("pcLink"),
                                tempJo.optString("linkSendContent"), "", "", false);
                        this.action.add(actionInfo);
                    }
                }
            }

            tempJa = jsonObject.optJSONArray("invokeAction");
            this.invokeAction = new ArrayList();
            if (tempJa != null && tempJa.length() > 0) {
                boolean canForward = false;
                for (i = 0; i < tempJa.length(); ++i) {
                    tempJo = tempJa.getJSONObject(i);
                    canForward = tempJo.optBoolean("canForward");
                    if (!this.forwarded || this.forwarded && canForward) {
                        // Unlike plain actions, invoke actions keep the payload's isSplice and
                        // canForward values.
                        WorkNoticeMessageActionInfo actionInfo = new WorkNoticeMessageActionInfo(
                                tempJo.optString("name"), tempJo.optString("androidLink"),
                                tempJo.optString("iosLink"), tempJo.optString("pcLink"),
                                tempJo.optString("linkSendContent"), tempJo.optBoolean("isSplice"),
                                tempJo.optBoolean("canForward"));
                        this.invokeAction.add(actionInfo);
                    }
                }
            }

            tempJa = jsonObject.optJSONArray("triggerAction");
            this.triggerAction = new ArrayList();
            if (tempJa != null && tempJa.length() > 0) {
                for (i = 0; i < tempJa.length(); ++i) {
                    tempJo = tempJa.getJSONObject(i);
                    // Trigger actions have no canForward flag, so a forwarded message drops all of
                    // them.
                    if (!this.forwarded) {
                        // Only name, link and type are taken from each trigger entry; the other
                        // constructor slots are filled with empty strings and false.
                        WorkNoticeMessageActionInfo actionInfo = new WorkNoticeMessageActionInfo(
                                tempJo.optString("name"), tempJo.optString("link"), "", "", "",
                                tempJo.optString("type"), "", false);
                        this.triggerAction.add(actionInfo);
                    }
                }
            }

            this.typeId = jsonObject.optString("typeId");
            this.sourceId = jsonObject.optString("sourceId");
            this.feedbackInfo = jsonObject.optString("feedbackInfo");
            this.updateType = jsonObject.optInt("updateType");
            this.msgId = jsonObject.optString("msgId");
            this.subCategory = jsonObject.optString("subCategory");
            this.questionCategory = jsonObject.optString("questionCategory");
            this.question = jsonObject.optString("question");

            tempJa = jsonObject.optJSONArray("dataSourceList");
            this.dataSourceList = new ArrayList();
            if (tempJa != null && tempJa.length() > 0) {
                for (i = 0; i < tempJa.length(); ++i) {
                    tempJo = tempJa.getJSONObject(i);
                    // Related articles are kept only on messages that were not forwarded; a
                    // forwarded copy always ends with an empty list.
                    if (!this.forwarded) {
                        WorkNoticeMessageRelatedArticle dataSourceInfo = new WorkNoticeMessageRelatedArticle(
                                tempJo.optString("type"), tempJo.optString("name"),
                                tempJo.optString("url"));
                        this.dataSourceList.add(dataSourceInfo);
                    }
                }
            }

            tempJa = jsonObject.optJSONArray("customerInfoList");
            this.customerInfoList = new ArrayList();
            if (tempJa != null && tempJa.length() > 0) {
                for (i = 0; i < tempJa.length(); ++i) {
                    tempJo = tempJa.getJSONObject(i);
                    // Customer entries follow the same rule as related articles: none survive on a
                    // forwarded message.
                    if (!this.forwarded) {
                        WorkNoticeMessageCustomerInfo customerInfo = new WorkNoticeMessageCustomerInfo(
                                tempJo.optString("mdmCode"), tempJo.optString("nickName"),
                                tempJo.optString("category"), tempJo.optString("description"),
                                tempJo.optString("avatar"), tempJo.optString("sex"),
                                tempJo.optString("userName"));
                        this.customerInfoList.add(customerInfo);
                    }
                }
            }

            // Debug logs compare the raw arrays with the list sizes after filtering, which shows
            // how many entries the forwarded rule removed.
            Log.d(TAG,
                    "小明22dataSourceList , arr=" + jsonObject.optJSONArray("dataSourceList")
                            + ", " + "forwarded="
                            + this.forwarded);
            Log.d(TAG, "小明22triggerAction arr=" + jsonObject.optJSONArray("triggerAction"));

            Log.d(TAG, "小明22after parse dataSourceSize=" + this.dataSourceList.size()
                    + ", triggerSize=" + this.triggerAction.size());
        } catch (JSONException e) {
            // getJSONObject throws when an array element is not an object, and a malformed top
            // level throws at once; either way parsing stops here, and fields not yet reached keep
            // their initial values.
            Log.e("JSONException", e.getMessage());
        }

    }

    /**
     * Returns a single-element list holding digest when it is non-empty, otherwise content, which
     * may itself be null.
     */
    public List<String> getSearchableWord() {
        List<String> words = new ArrayList();
        if (!TextUtils.isEmpty(this.digest)) {
            words.add(this.digest);
        } else {
            words.add(this.content);
        }

        return words;
    }

    /**
     * Empty or null content yields "". A delta message skips the markdown parser and returns
     * content as is. A markdown message returns the parser's AST JSON on success and falls back to
     * the raw content when parsing fails or yields no result.
     */
    public String parseToJson() {
        String str = "";
        if (!TextUtils.isEmpty(this.content)) {
            ParseResult result = null;
            if (!this.isDeltaContent()) {
                result = IMParseCore.INSTANCE.parseMarkdownToResult(this.content);
            }

            if (result != null && result.getSuccess()) {
                str = result.getAstJSON();
            } else {
                str = this.content;
            }
        }

        return str;
    }

    /**
     * Static factory that forwards every argument to the matching public constructor unchanged.
     */
    public static WorkNoticeContentMessage obtain(String title, String icon, String image, String content,
            int statusType, List<WorkNoticeMessageActionInfo> action,
            List<WorkNoticeMessageActionInfo> invokeAction, String typeId, String sourceId, String feedbackInfo,
            int updateType, boolean forwarded, String msgId, String subCategory, String questionCategory,
            String question,
            List<WorkNoticeMessageRelatedArticle> dataSourceList,
            List<WorkNoticeMessageCustomerInfo> customerInfoList) {
        return new WorkNoticeContentMessage(title, icon, image, content, statusType, action, invokeAction, typeId,
                sourceId, feedbackInfo, updateType, forwarded, msgId, subCategory, questionCategory, question,
                dataSourceList,
                customerInfoList);
    }

    /**
     * Serializes the message to UTF-8 JSON using the keys the byte-array constructor reads. String
     * fields that are null are left out, because putting a null value into org.json removes the
     * key.
     */
    public byte[] encode() {
        JSONObject tempJo = new JSONObject();

        try {
            WorkNoticeMessageActionInfo actionInfo;
            // The Delta's serialized object is unwrapped: each top-level value is stored under
            // "deltaContent", mirroring how the decoder wraps the array under "content".
            if (this.deltaContent != null) {
                String jsonString =
                        io.rong.imkit.delta.mapper.DeltaJson.INSTANCE.toJson(this.deltaContent);
                JSONObject jsonObjectValue = new JSONObject(jsonString);
                Iterator keyIterator = jsonObjectValue.keys();

                while (keyIterator.hasNext()) {
                    String key = String.valueOf(keyIterator.next());
                    tempJo.put("deltaContent", jsonObjectValue.get(key));
                }
            }

            tempJo.put("title", this.getTitle());
            tempJo.put("icon", this.getIcon());
            tempJo.put("image", this.getImage());
            tempJo.put("content", this.getContent());
            tempJo.put("contentType", this.getContentType());
            tempJo.put("statusType", this.getStatusType());
            // Each list is written only when non-null and non-empty, so an empty list and a
            // missing list encode the same way and both decode as empty lists.
            if (this.getAction() != null && !this.getAction().isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                Iterator actionIterator = this.getAction().iterator();

                while (actionIterator.hasNext()) {
                    actionInfo = (WorkNoticeMessageActionInfo) actionIterator.next();
                    jsonArray.put(actionInfo.toJson());
                }

                tempJo.put("action", jsonArray);
            }

            if (this.getInvokeAction() != null && !this.getInvokeAction().isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                Iterator invokeIterator = this.getInvokeAction().iterator();

                while (invokeIterator.hasNext()) {
                    actionInfo = (WorkNoticeMessageActionInfo) invokeIterator.next();
                    jsonArray.put(actionInfo.toJson());
                }

                tempJo.put("invokeAction", jsonArray);
            }

            if (this.getTriggerAction() != null && !this.getTriggerAction().isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                Iterator triggerIterator = this.getTriggerAction().iterator();

                while (triggerIterator.hasNext()) {
                    actionInfo = (WorkNoticeMessageActionInfo) triggerIterator.next();
                    jsonArray.put(actionInfo.toJson());
                }

                tempJo.put("triggerAction", jsonArray);
            }

            // digest is always written here, but the decoder reads it back only when a
            // deltaContent array is also present.
            tempJo.put("digest", this.getDigest());
            tempJo.put("typeId", this.getTypeId());
            tempJo.put("sourceId", this.getSourceId());
            tempJo.put("feedbackInfo", this.getFeedbackInfo());
            tempJo.put("updateType", this.getUpdateType());
            tempJo.put("forwarded", this.isForwarded());
            tempJo.put("msgId", this.getMsgId());
            tempJo.put("subCategory", this.getSubCategory());
            tempJo.put("questionCategory", this.getQuestionCategory());
            tempJo.put("question", this.getQuestion());
            if (this.getDataSourceList() != null && !this.getDataSourceList().isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                Iterator dataSourceIterator = this.getDataSourceList().iterator();

                while (dataSourceIterator.hasNext()) {
                    WorkNoticeMessageRelatedArticle dataSourceInfo =
                            (WorkNoticeMessageRelatedArticle) dataSourceIterator.next();
                    jsonArray.put(dataSourceInfo.toJson());
                }

                tempJo.put("dataSourceList", jsonArray);
            }

            if (this.getCustomerInfoList() != null && !this.getCustomerInfoList().isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                Iterator customerIterator = this.getCustomerInfoList().iterator();

                while (customerIterator.hasNext()) {
                    WorkNoticeMessageCustomerInfo customerInfo =
                            (WorkNoticeMessageCustomerInfo) customerIterator.next();
                    jsonArray.put(customerInfo.toJson());
                }

                tempJo.put("customerInfoList", jsonArray);
            }
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the empty-array fallback
            // below is reached only if the lookup itself fails.
            return tempJo.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            SLog.e("Teams-Message", "WorkNoticeContentMessage",
                    "UnsupportedEncodingException ", e);
            return new byte[0];
        }
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them, with contentType last.
     * Lists go through writeTypedList so the reader can rebuild them with each element type's
     * CREATOR.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.icon);
        dest.writeString(this.image);
        dest.writeString(this.content);
        dest.writeInt(this.statusType);
        // The Delta is stored as its DeltaJson string. A null marks its absence, and the reader
        // recognises that through its isEmpty check.
        if (this.deltaContent != null) {
            dest.writeString(DeltaJson.INSTANCE.toJson(this.deltaContent));
        } else {
            dest.writeString((String) null);
        }

        dest.writeString(this.digest);
        dest.writeTypedList(this.action);
        // The invoke actions are logged as Gson JSON before being written, which shows what a
        // receiving component will reconstruct.
        Log.d(TAG, "processText writeToParcel: this.invokeAction:"
                + GsonUtil.getInstance().objToJson(this.invokeAction));
        dest.writeTypedList(this.invokeAction);
        dest.writeTypedList(this.triggerAction);
        dest.writeString(this.typeId);
        dest.writeString(this.sourceId);
        dest.writeString(this.feedbackInfo);
        dest.writeInt(this.updateType);
        // Parcel has no boolean write here, so the flag is stored as 1 or 0 and read back with a
        // non-zero test.
        dest.writeInt(this.forwarded ? 1 : 0);
        dest.writeString(this.msgId);
        dest.writeString(this.subCategory);
        dest.writeString(this.questionCategory);
        dest.writeString(this.question);
        dest.writeTypedList(this.dataSourceList);
        dest.writeTypedList(this.customerInfoList);
        dest.writeString(this.contentType);
    }

    /**
     * Only the exact string "delta" counts, so "Delta" or "" mean markdown. A null contentType
     * makes this call throw.
     */
    public boolean isDeltaContent() {
        return this.contentType.equals("delta");
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Picks the text a search index should see: the plain digest for delta messages, whose content
     * is not searchable text, and the raw markdown content otherwise.
     */
    public String getSearchContent() {
        return this.isDeltaContent() ? this.digest : this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStatusType() {
        return this.statusType;
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Delta getDeltaContent() {
        return this.deltaContent;
    }

    public String getDigest() {
        return this.digest;
    }

    public List<WorkNoticeMessageActionInfo> getAction() {
        return this.action;
    }

    public void setAction(List<WorkNoticeMessageActionInfo> action) {
        this.action = action;
    }

    public List<WorkNoticeMessageActionInfo> getInvokeAction() {
        return this.invokeAction;
    }

    public List<WorkNoticeMessageActionInfo> getTriggerAction() {
        return this.triggerAction;
    }

    public void setTriggerAction(List<WorkNoticeMessageActionInfo> triggerAction) {
        this.triggerAction = triggerAction;
    }

    public void setInvokeAction(List<WorkNoticeMessageActionInfo> invokeAction) {
        this.invokeAction = invokeAction;
    }

    public String getTypeId() {
        return this.typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getFeedbackInfo() {
        return this.feedbackInfo;
    }

    public void setFeedbackInfo(String feedbackInfo) {
        this.feedbackInfo = feedbackInfo;
    }

    public int getUpdateType() {
        return this.updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public boolean isForwarded() {
        return this.forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSubCategory() {
        return this.subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getQuestionCategory() {
        return this.questionCategory;
    }

    public void setQuestionCategory(String questionCategory) {
        this.questionCategory = questionCategory;
    }

    public String getQuestion() {
        return this.question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<WorkNoticeMessageRelatedArticle> getDataSourceList() {
        return this.dataSourceList;
    }

    public void setDataSourceList(List<WorkNoticeMessageRelatedArticle> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public List<WorkNoticeMessageCustomerInfo> getCustomerInfoList() {
        return this.customerInfoList;
    }

    public void setCustomerInfoList(List<WorkNoticeMessageCustomerInfo> customerInfoList) {
        this.customerInfoList = customerInfoList;
    }

    /**
     * Lists every field, including the nested lists through their own toString, for logging and
     * debugging.
     */
    public String toString() {
        return "WorkNoticeContentMessage{title='" + this.title + '\'' + ", icon='" + this.icon + '\'' + ", image='"
                + this.image + '\'' + ", content='" + this.content + '\''
                + ", deltaContent=" + this.deltaContent + ", digest='" + this.digest + '\''
                + ", contentType='" + this.contentType + '\''
                + ", statusType=" + this.statusType + ", action=" + this.action + ", invokeAction="
                + this.invokeAction + ", triggerAction=" + this.triggerAction
                + ", typeId='" + this.typeId + '\'' + ", sourceId='" + this.sourceId + '\''
                + ", feedbackInfo='" + this.feedbackInfo + '\'' + ", updateType=" + this.updateType
                + ", forwarded=" + this.forwarded
                + ", " + "msgId='" + this.msgId + '\''
                + ", subCategory='" + this.subCategory + '\'' + ", questionCategory='" + this.questionCategory + '\''
                + ", question" + "='" + this.question + '\'' + ", dataSourceList=" + this.dataSourceList
                + ", customerInfoList=" + this.customerInfoList
                + '}';
    }

    /**
     * No file descriptors are written into the parcel, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor and to allocate typed arrays of them.
     */
    public static final Creator<WorkNoticeContentMessage> CREATOR = new Creator<WorkNoticeContentMessage>() {
        public WorkNoticeContentMessage createFromParcel(Parcel in) {
            return new WorkNoticeContentMessage(in);
        }

        public WorkNoticeContentMessage[] newArray(int size) {
            return new WorkNoticeContentMessage[size];
        }
    };
}
