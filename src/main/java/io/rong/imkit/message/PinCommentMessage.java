/*
 * Defines the chat message content registered under "RCE:PinComment", holding a comment's text, a
 * publisher uid, a pin uid and a timestamp. encode returns null, so this type is only built from
 * received JSON bytes, a Parcel or the content-only constructor. The byte-array constructor sets
 * each field only when its key is present. It turns [/uHEX] tokens in the content into the
 * characters of those code points while decoding, so getContent returns the converted text.
 * writeToParcel and the Parcel constructor carry the four fields in one fixed order.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(
    value = "RCE:PinComment",
    flag = 0)
public class PinCommentMessage extends MessageContent {

  private static final String TAG = "PinCommentMessage";
  private String content;
  private String publisherUid;
  private String pinUid;
  private long timestamp;

  /**
   * Rewrites each [/uHEX] token to its code point's character(s); for example, "ok[/u41]" becomes
   * "okA". Unconvertible tokens are kept as they are. The constructor calls it only with an
   * optString result, which is never null.
   */
  private String getEmotion(String content) {
    //解析 content 表情表示解析为表情
    String regExp = "\\[/u([0-9A-Fa-f]+)\\]";
    Pattern p = Pattern.compile(regExp);

    Matcher m = p.matcher(content);
    StringBuffer buf = new StringBuffer();
    while (m.find()) {
      String expr;
      try {
        // NumberFormatException from parseInt is a subclass of IllegalArgumentException, so hex
        // overflow and invalid code points are both caught by one clause.
        expr = String.valueOf(Character.toChars(Integer.parseInt(m.group(1), 16)));
      } catch (IllegalArgumentException e) {
        expr = m.group(0);
      }
      // quoteReplacement stops a produced "$" or "\" from being read as a group reference.
      m.appendReplacement(buf, Matcher.quoteReplacement(expr));
    }
    m.appendTail(buf);

    SLog.d("Teams-Message", TAG, "getEmotion--" + buf.toString());

    return buf.toString();
  }


  @Override
  public byte[] encode() {
    return null;
  }

  public PinCommentMessage(byte[] data) {
    String jsonStr = null;
    try {
      // Decodes explicitly as UTF-8.
      jsonStr = new String(data, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    try {
      JSONObject jsonObj = new JSONObject(jsonStr);

      // Each field is set only when its key exists, so absent keys leave uids and content null and
      // timestamp 0.
      if (jsonObj.has("publisherUid")) {
        setPublisherUid(jsonObj.optString("publisherUid"));
      }
      if (jsonObj.has("pinUid")) {
        setPinUid(jsonObj.optString("pinUid"));
      }
      if (jsonObj.has("content")) {
        // Tokens are converted here at decode time, so the stored content already holds the
        // converted characters.
        setContent(getEmotion(jsonObj.optString("content")));
      }
      if (jsonObj.has("timestamp")) {
        setTimestamp(jsonObj.optLong("timestamp"));
      }

    } catch (JSONException e) {

      SLog.e("Teams-Message", TAG, "JSONException " + e.getMessage());
    }
  }

  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the Parcel constructor: publisherUid, pinUid, content, then timestamp as a
    // long.
    dest.writeString(getPublisherUid());
    dest.writeString(getPinUid());
    dest.writeString(getContent());
    dest.writeLong(getTimestamp());
  }

  public PinCommentMessage(Parcel in) {
    setPublisherUid(in.readString());
    setPinUid(in.readString());
    setContent(in.readString());
    setTimestamp(in.readLong());
  }

  /**
   * Leaves both uids null and the timestamp 0.
   */
  public PinCommentMessage(String content) {
    setContent(content);
  }

  public String getContent() {

    return content;
  }

  public String getPinUid() {
    return pinUid;
  }

  public void setPinUid(String pinUid) {
    this.pinUid = pinUid;
  }

  public String getPublisherUid() {
    return publisherUid;
  }

  public void setPublisherUid(String publisherUid) {
    this.publisherUid = publisherUid;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Returns a one-element list whose entry is null when content was never set.
   */
  @Override
  public List<String> getSearchableWord() {
    List<String> result = new ArrayList<>();
    result.add(content);
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<PinCommentMessage> CREATOR =
      new Parcelable.Creator<PinCommentMessage>() {

        @Override
        public PinCommentMessage createFromParcel(Parcel source) {
          return new PinCommentMessage(source);
        }

        @Override
        public PinCommentMessage[] newArray(int size) {
          return new PinCommentMessage[size];
        }
      };
}
