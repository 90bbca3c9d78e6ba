/*
 * Defines the chat message content registered under the "SK:Markdown" tag, carrying a title,
 * markdown text, a status number, a type string, an optional JSON info object and a list of action
 * entries. It moves between three forms: JSON bytes written by encode and read back by the
 * byte-array constructor, a Parcel written by writeToParcel and read by the Parcel constructor,
 * and the in-memory fields set through obtain, the constructors and the setters. On encode the
 * title and text pass through getExpression, which turns [/uHEX] tokens into the characters of
 * those code points. On decode only actions whose canForward flag is true are kept. parseToJson
 * hands the text to the IMParseCore markdown parser and returns its AST as JSON.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.FilterStringUtils;

import com.imparse.core.IMParseCore;
import com.imparse.models.ParseResult;

import io.rong.common.ParcelUtils;
import io.rong.imkit.model.WorkNoticeMessageActionInfo;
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

/**
 * Markdown 消息
 */
@MessageTag(
    value = "SK:Markdown",
    flag = 3)
public class MarkDownContentMessage extends MessageContent implements Parcelable {

  /**
   * Tag for the SLog call made when UTF-8 encoding fails in encode.
   */
  private static final String TAG = "MarkDownContentMessage";

  /**
   * 标题
   */
  private String title;
  /**
   * 文本
   */
  private String text;
  /**
   * 消息状态
   */
  private int statusType = 0;
  /**
   * 可交互操作
   */
  private List<WorkNoticeMessageActionInfo> invokeAction = new ArrayList<>();
  /**
   * 消息类型
   */
  private String type;

  /**
   * 附加信息
   */
  private JSONObject info;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public int getStatusType() {
    return statusType;
  }

  public void setStatusType(int statusType) {
    this.statusType = statusType;
  }

  public List<WorkNoticeMessageActionInfo> getInvokeAction() {
    return invokeAction;
  }

  /**
   * Stores the caller's list reference, so later changes to that list show up here; null is
   * accepted, because encode skips a null list and writeToParcel writes an empty one instead.
   */
  public void setInvokeAction(List<WorkNoticeMessageActionInfo> invokeAction) {
    this.invokeAction = invokeAction;
  }

  /**
   * @param title         标题
   * @param text          文本
   * @param statusType    消息状态
   * @param type          消息类型
   * @param info          附加信息
   * @param invokeAction  可操作的操作项
   */
  public static MarkDownContentMessage obtain(String title,
                                              String text,
                                              int statusType,
                                              String type,
                                              JSONObject info, List<WorkNoticeMessageActionInfo> invokeAction) {
    return new MarkDownContentMessage(title, text, statusType, type, info, invokeAction);
  }

  /**
   * @param title      标题
   * @param text       文本
   * @param statusType 消息状态
   * @param type       消息类型
   * @param info       附加信息
   */
  public static MarkDownContentMessage obtain(String title,
                                              String text,
                                              int statusType,
                                              String type,
                                              JSONObject info) {
    // The five-argument form leaves invokeAction at its initial empty ArrayList.
    return new MarkDownContentMessage(title, text, statusType, type, info);
  }

  /**
   * @param title         标题
   * @param text          文本
   * @param statusType    消息状态
   * @param type          消息类型
   * @param info          附加信息
   */
  public MarkDownContentMessage(String title, String text, int statusType, String type, JSONObject info) {
    this.title = title;
    this.text = text;

    this.statusType = statusType;
    this.type = type;
    this.info = info;

  }

  /**
   * @param title                标题
   * @param text                 文本
   * @param statusType           消息状态
   * @param type                 消息类型
   * @param info                 附加信息
   * @param invokeAction         可操作的操作项
   */
  public MarkDownContentMessage(String title,
                                String text,
                                int statusType,
                                String type,
                                JSONObject info,
                                List<WorkNoticeMessageActionInfo> invokeAction) {
    this.title = title;
    this.text = text;

    this.statusType = statusType;
    this.type = type;
    this.info = info;
    // Keeps the given list reference as it is, so this message and the caller share one list.
    this.invokeAction = invokeAction;
  }

  public MarkDownContentMessage(byte[] data) {

    // Decodes with the platform default charset, while encode writes UTF-8.
    String jsonStr = new String(data);

    try {
      // A JSONException from here on lands in the catch. Fields assigned before the failing step
      // keep their values and the rest stay at their defaults.
      JSONObject jsonObj = new JSONObject(jsonStr);
      // optString returns "" for a missing key, so a successful parse leaves title and text empty
      // rather than null.
      this.title = jsonObj.optString("title");
      this.text = jsonObj.optString("text");

      // A missing statusType reads as 0.
      this.statusType = jsonObj.optInt("statusType");
      this.type = jsonObj.optString("type");
      // optJSONObject gives null when "info" is absent or is not an object.
      this.info = jsonObj.optJSONObject("info");

      JSONArray jsonInvokeAction = jsonObj.optJSONArray("invokeAction");
      // Replaces the initial list, so a payload without "invokeAction" decodes to an empty list,
      // never null.
      invokeAction = new ArrayList<>();
      if (jsonInvokeAction != null && jsonInvokeAction.length() > 0) {
        for (int i = 0; i < jsonInvokeAction.length(); i++) {
          // getJSONObject throws if an element is not an object. That ends the loop through the
          // catch and keeps only the actions added before it.
          JSONObject invokeActionObj = jsonInvokeAction.getJSONObject(i);
          boolean canForward = invokeActionObj.optBoolean("canForward");
          // Entries whose canForward is false or missing are dropped. For example,
          // [{canForward:true},{canForward:false}] decodes to one action, whose canForward
          // argument below is therefore true.
          if (canForward) {
            WorkNoticeMessageActionInfo actionInfo = new WorkNoticeMessageActionInfo(
                invokeActionObj.optString("name"),
                invokeActionObj.optString("androidLink"),
                invokeActionObj.optString("iosLink"),
                invokeActionObj.optString("pcLink"),
                invokeActionObj.optString("linkSendContent"),
                invokeActionObj.optBoolean("isSplice"),
                invokeActionObj.optBoolean("canForward"));
            invokeAction.add(actionInfo);
          }
        }
      }


    } catch (JSONException e) {

      Log.e("JSONException", e.getMessage());

    }
  }

  @Override
  public byte[] encode() {
    // Missing title or text is written as "", because getExpression maps null to "".
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("title", getExpression(getTitle()));
      jsonObj.put("text", getExpression(getText()));

      jsonObj.put("statusType", getStatusType());
      // type and info are left out when null, so the byte-array constructor reads them back as ""
      // and null.
      if (type != null) {
        jsonObj.put("type", type);
      }

      if (info != null) {
        jsonObj.put("info", info);
      }

      // The "invokeAction" key is written only for a non-empty list, with each entry serialized by
      // its own toJson.
      if (getInvokeAction() != null && !getInvokeAction().isEmpty()) {
        JSONArray invokeActionArray = new JSONArray();

        for (WorkNoticeMessageActionInfo info : getInvokeAction()) {
          invokeActionArray.put(info.toJson());
        }
        jsonObj.put("invokeAction", invokeActionArray);
      }

    } catch (JSONException e) {
      Log.e("JSONException", e.getMessage());
    }

    try {
      return jsonObj.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      SLog.e("Teams-Message", TAG, "UnsupportedEncodingException ", e);
    }
    // Reached only when UTF-8 encoding fails, giving an empty payload instead of throwing.
    return new byte[0];
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the reads in the Parcel constructor: title, text, statusType,
    // type, info as a string, then the typed action list.
    ParcelUtils.writeToParcel(dest, title);
    ParcelUtils.writeToParcel(dest, text);
    ParcelUtils.writeToParcel(dest, statusType);
    ParcelUtils.writeToParcel(dest, type);

    // A null info is written as "", which the reader turns back into null.
    ParcelUtils.writeToParcel(dest, info != null ? info.toString() : "");

    List<WorkNoticeMessageActionInfo> actionInfos = invokeAction;
    if (actionInfos == null) {
      actionInfos = new ArrayList<>();
    }
    dest.writeTypedList(actionInfos);
  }

  public static final Creator<MarkDownContentMessage> CREATOR =
      new Creator<MarkDownContentMessage>() {

        @Override
        public MarkDownContentMessage createFromParcel(Parcel source) {
          return new MarkDownContentMessage(source);
        }

        @Override
        public MarkDownContentMessage[] newArray(int size) {
          return new MarkDownContentMessage[size];
        }
      };

  /**
   * Reads the fields in exactly the order writeToParcel wrote them.
   */
  protected MarkDownContentMessage(Parcel in) {
    title = ParcelUtils.readFromParcel(in);
    text = ParcelUtils.readFromParcel(in);
    statusType = ParcelUtils.readIntFromParcel(in);
    type = ParcelUtils.readFromParcel(in);

    String infoJSON = ParcelUtils.readFromParcel(in);
    // An empty or unparseable info string becomes null instead of failing the whole read.
    if (infoJSON != null && !infoJSON.isEmpty()) {
      try {
        this.info = new JSONObject(infoJSON);
      } catch (JSONException e) {
        info = null;
      }
    } else {
      info = null;
    }


    // If the typed list comes back null, it is replaced with an empty one, so getInvokeAction does
    // not return null after unparcelling.
    this.invokeAction = in.createTypedArrayList(WorkNoticeMessageActionInfo.CREATOR);
    if (invokeAction== null) {
      invokeAction = new ArrayList<>();
    }

  }

  /**
   * Replaces each "[/u" + hex digits + "]" token with the character(s) of that code point. For
   * example, "a[/u41]b" gives group(1) "41", which is 0x41 = 65 = 'A', so the result is "aAb".
   * Text without tokens comes back unchanged.
   */
  private String getExpression(String text) {
    if (text == null) {
      return "";
    }

    String regExp = "\\[/u([0-9A-Fa-f]+)\\]";
    Pattern p = Pattern.compile(regExp);
    Matcher m = p.matcher(text);
    // appendReplacement copies the text between matches plus the replacement, and appendTail then
    // adds whatever follows the last match.
    StringBuffer buf = new StringBuffer();
    while (m.find()) {
      String expr;
      try {
        expr = toExpressionChar(m.group(1));
      } catch (IllegalArgumentException e) {
        expr = m.group(0);
      }
      // quoteReplacement keeps a produced "$" or "\" from being read as a group reference. For
      // example, [/u24] yields "$", and unquoted that would throw outside the try.
      m.appendReplacement(
          buf, Matcher.quoteReplacement(expr));
    }
    m.appendTail(buf);
    Log.d("getExpression--", buf.toString());
    return buf.toString();
  }

  private String toExpressionChar(String tag) {
    // parseInt throws NumberFormatException when the hex overflows int, and toChars throws
    // IllegalArgumentException above 10FFFF. getExpression then keeps the token as it is.
    int code = Integer.parseInt(tag, 16);
    // toChars returns a surrogate pair for code points above FFFF and a single char otherwise.
    char[] ch = Character.toChars(code);
    return String.valueOf(ch);
  }

  /**
   * Returns zero to two entries: the raw title and the text filtered by
   * FilterStringUtils.sanitizeUnicode, each skipped when null.
   */
  @Override
  public List<String> getSearchableWord() {
    List<String> result = new ArrayList<>();
    if (title != null) {
      result.add(title);
    }
    if (text != null) {
      result.add(FilterStringUtils.sanitizeUnicode(text));
    }
    return result;
  }

  /**
   * Returns "" for null or empty text without calling the parser. Otherwise it returns the
   * parser's AST JSON only on success, and "" when the result is null or unsuccessful.
   */
  public String parseToJson() {
    if (TextUtils.isEmpty(text)) {
      return "";
    }

    ParseResult parseResult = IMParseCore.INSTANCE.parseMarkdownToResult(text);
    if (parseResult!=null&&parseResult.getSuccess()) {
      return parseResult.getAstJSON();
    }
    return "";
  }
}
