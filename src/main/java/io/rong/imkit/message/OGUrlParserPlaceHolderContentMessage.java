/*
 * Defines the chat message content registered under "SK:OgUrlPlaceHolderMsg", holding only a text
 * content and a URL. encode writes both as UTF-8 JSON, turning [/uHEX] tokens in the content into
 * the characters of those code points, and the byte-array constructor reads them back.
 * writeToParcel and the Parcel constructor carry the same two strings in a fixed order.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL Parser 消息内容占位 Message
 */
@MessageTag(
    value = "SK:OgUrlPlaceHolderMsg",
    flag = 3)
public class OGUrlParserPlaceHolderContentMessage extends MessageContent implements Parcelable {

  /**
   * Tag for the SLog call made when UTF-8 encoding fails in encode.
   */
  private static final String TAG = "OGUrlParserPlaceHolderContentMessage";
  private String content;
  /**
   * The constructors overwrite this default, so it only shows when a field is skipped.
   */
  private String url = "";

  public OGUrlParserPlaceHolderContentMessage(String content, String url) {
    this.content = content;
    this.url = url;
  }

  public static OGUrlParserPlaceHolderContentMessage obtain(String content, String url) {
    return new OGUrlParserPlaceHolderContentMessage(content, url);
  }

  public OGUrlParserPlaceHolderContentMessage(byte[] data) {

    // Default-charset decoding; a missing "content" or "url" key reads as "".
    String jsonStr = new String(data);

    try {
      JSONObject jsonObj = new JSONObject(jsonStr);

      this.content = jsonObj.optString("content");
      this.url = jsonObj.optString("url");

    } catch (JSONException e) {

      Log.e("JSONException", e.getMessage());
    }
  }

  @Override
  public byte[] encode() {
    JSONObject jsonObj = new JSONObject();
    try {

      // content must be non-null here, because getExpression passes it straight to Pattern.matcher
      // without a null check.
      jsonObj.put("content", getExpression(getContent()));
      // A null url is removed by put, so the receiver reads it back as "".
      jsonObj.put("url", getUrl());

    } catch (JSONException e) {
      Log.e("JSONException", e.getMessage());
    }

    try {
      return jsonObj.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      SLog.e("Teams-Message", TAG, "UnsupportedEncodingException ", e);
    }
    return new byte[0];
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the Parcel constructor: content first, then url.
    ParcelUtils.writeToParcel(dest, content);
    ParcelUtils.writeToParcel(dest, url);
  }

  public static final Creator<OGUrlParserPlaceHolderContentMessage> CREATOR =
      new Creator<OGUrlParserPlaceHolderContentMessage>() {

        @Override
        public OGUrlParserPlaceHolderContentMessage createFromParcel(Parcel source) {
          return new OGUrlParserPlaceHolderContentMessage(source);
        }

        @Override
        public OGUrlParserPlaceHolderContentMessage[] newArray(int size) {
          return new OGUrlParserPlaceHolderContentMessage[size];
        }
      };

  protected OGUrlParserPlaceHolderContentMessage(Parcel in) {
    this.content = ParcelUtils.readFromParcel(in);
    this.url = ParcelUtils.readFromParcel(in);
  }

  /**
   * Replaces each [/uHEX] token with its code point's character(s); for example, "hi[/u41]"
   * becomes "hiA". A token whose hex cannot convert is kept unchanged.
   */
  private String getExpression(String content) {
    String regExp = "\\[/u([0-9A-Fa-f]+)\\]";
    Pattern p = Pattern.compile(regExp);

    Matcher m = p.matcher(content);
    StringBuffer buf = new StringBuffer();
    while (m.find()) {
      String expr;
      try {
        expr = toExpressionChar(m.group(1));
      } catch (IllegalArgumentException e) {
        expr = m.group(0);
      }
      // quoteReplacement keeps a "$" or "\" produced by a token from being read as a group
      // reference.
      m.appendReplacement(
          buf, Matcher.quoteReplacement(expr));
    }
    m.appendTail(buf);
    Log.d("getExpression--", buf.toString());

    return buf.toString();
  }

  /**
   * Both parseInt overflow and an out-of-range code point surface as IllegalArgumentException,
   * which getExpression catches.
   */
  private String toExpressionChar(String tag) {
    int code = Integer.parseInt(tag, 16);
    char[] ch = Character.toChars(code);
    return String.valueOf(ch);
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
