/*
 * Defines the chat message content registered under "SK:OgUrlMsg": a link preview with title,
 * description, image URL and URL, along with message text, a URL type, a file guid and file type,
 * and an extra string. It also carries the base class's user info and mentioned info. encode
 * writes every field to UTF-8 JSON and the byte-array constructor reads it back. writeToParcel and
 * the Parcel constructor do the same through a Parcel in a fixed field order. Only ogTitle and
 * ogContent pass through getExpression on encode, which turns [/uHEX] tokens into the characters
 * of those code points.
 */
package io.rong.imkit.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OG Url Parser Content Message
 */
@MessageTag(
    value = "SK:OgUrlMsg",
    flag = 3)
public class OGUrlParserContentMessage extends MessageContent implements Parcelable {

  private static final String TAG = "OGUrlParserContentMessage";
  private String ogTitle;
  private String ogContent;
  private String ogImageUrl;
  /**
   * ogUrl, content and extra start as "", while the other string fields start as null.
   */
  private String ogUrl = "";
  private String content = "";
  private String urlType;
  private String fileGuid;
  private String fileType;
  private String extra = "";

  private OGUrlParserContentMessage() {
  }

  /**
   * extra is not a parameter here, so instances built through obtain start with extra "".
   */
  private OGUrlParserContentMessage(String ogTitle,
                                    String ogContent,
                                    String ogImageUrl,
                                    String ogUrl,
                                    String content,
                                    String urlType,
                                    String fileGuid,
                                    String fileType) {
    this.ogTitle = ogTitle;
    this.ogContent = ogContent;
    this.ogImageUrl = ogImageUrl;
    this.ogUrl = ogUrl;
    this.content = content;
    this.urlType = urlType;
    this.fileGuid = fileGuid;
    this.fileType = fileType;
  }


  public static OGUrlParserContentMessage obtain(String ogTitle,
                                                 String ogcontent,
                                                 String ogImageUrl,
                                                 String ogUrl,
                                                 String content,
                                                 String urlType,
                                                 String fileGuid,
                                                 String fileType) {
    return new OGUrlParserContentMessage(ogTitle, ogcontent, ogImageUrl, ogUrl, content, urlType, fileGuid, fileType);
  }

  public OGUrlParserContentMessage(byte[] data) {
    // Decodes with the platform default charset, while encode writes UTF-8.
    String jsonStr = new String(data);
    try {
      JSONObject jsonObj = new JSONObject(jsonStr);

      // optString maps each missing key to "", so after a successful parse none of these string
      // fields is null.
      this.ogTitle = jsonObj.optString("ogTitle");
      this.ogContent = jsonObj.optString("ogContent");
      this.ogImageUrl = jsonObj.optString("ogImageUrl");
      this.ogUrl = jsonObj.optString("ogUrl");
      this.content = jsonObj.optString("content");

      this.urlType = jsonObj.optString("urlType");
      this.fileGuid = jsonObj.optString("fileGuid");
      this.fileType = jsonObj.optString("fileType");
      this.extra = jsonObj.optString("extra");
      // User and mention info are restored only when their keys are present. getJSONObject throws
      // if the value is not an object, which skips the rest through the catch.
      if (jsonObj.has("user")) {
        setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
      }
      if (jsonObj.has("mentionedInfo")) {
        setMentionedInfo(parseJsonToMentionInfo(jsonObj.getJSONObject("mentionedInfo")));
      }

    } catch (JSONException e) {
      Log.e("JSONException", e.getMessage());
    }
  }

  @Override
  public byte[] encode() {
    JSONObject jsonObj = new JSONObject();
    try {
      // In org.json, put with a null value removes the key, so null fields are left out and read
      // back as "". getExpression returns null for a null title, so a null title is dropped the
      // same way.
      jsonObj.put("ogTitle", getExpression(getOgTitle()));
      jsonObj.put("ogContent", getExpression(getOgContent()));
      jsonObj.put("ogImageUrl", getOgImageUrl());
      jsonObj.put("urlType", getUrlType());
      jsonObj.put("ogUrl", getOgUrl());
      jsonObj.put("content", getContent());
      jsonObj.put("urlType", getUrlType());
      jsonObj.put("fileGuid", getFileGuid());
      jsonObj.put("fileType", getFileType());
      jsonObj.put("extra", getExtra());
      // putOpt ignores null, so user and mentionedInfo appear only when the base class returns
      // them.
      if (getJSONUserInfo() != null) {
        jsonObj.putOpt("user", getJSONUserInfo());
      }

      if (getJsonMentionInfo() != null) {
        jsonObj.putOpt("mentionedInfo", getJsonMentionInfo());
      }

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
    // Write order must match the Parcel constructor: nine strings from ogTitle to extra, then user
    // info, then mentioned info.
    ParcelUtils.writeToParcel(dest, ogTitle);
    ParcelUtils.writeToParcel(dest, ogContent);
    ParcelUtils.writeToParcel(dest, ogImageUrl);
    ParcelUtils.writeToParcel(dest, ogUrl);
    ParcelUtils.writeToParcel(dest, content);
    ParcelUtils.writeToParcel(dest, urlType);
    ParcelUtils.writeToParcel(dest, fileGuid);
    ParcelUtils.writeToParcel(dest, fileType);
    ParcelUtils.writeToParcel(dest, extra);
    ParcelUtils.writeToParcel(dest, getUserInfo());
    ParcelUtils.writeToParcel(dest, getMentionedInfo());
  }

  public static final Creator<OGUrlParserContentMessage> CREATOR =
      new Creator<OGUrlParserContentMessage>() {

        @Override
        public OGUrlParserContentMessage createFromParcel(Parcel source) {
          return new OGUrlParserContentMessage(source);
        }

        @Override
        public OGUrlParserContentMessage[] newArray(int size) {
          return new OGUrlParserContentMessage[size];
        }
      };

  protected OGUrlParserContentMessage(Parcel in) {
    this.ogTitle = ParcelUtils.readFromParcel(in);
    this.ogContent = ParcelUtils.readFromParcel(in);
    this.ogImageUrl = ParcelUtils.readFromParcel(in);
    this.ogUrl = ParcelUtils.readFromParcel(in);
    this.content = ParcelUtils.readFromParcel(in);
    this.urlType = ParcelUtils.readFromParcel(in);
    this.fileGuid = ParcelUtils.readFromParcel(in);
    this.fileType = ParcelUtils.readFromParcel(in);

    this.extra = ParcelUtils.readFromParcel(in);
    // UserInfo and MentionedInfo are read back as typed objects in the same positions
    // writeToParcel used.
    setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    setMentionedInfo(ParcelUtils.readFromParcel(in, MentionedInfo.class));
  }

  /**
   * Returns null or empty input as it is. Otherwise it replaces each [/uHEX] token with its code
   * point's character(s); for example, "x[/u41]" becomes "xA". A token whose hex fails to convert
   * is kept verbatim.
   */
  private String getExpression(String ogcontent) {
    if (TextUtils.isEmpty(ogcontent)) {
      return ogcontent;
    }

    String regExp = "\\[/u([0-9A-Fa-f]+)\\]";
    Pattern p = Pattern.compile(regExp);

    Matcher m = p.matcher(ogcontent);
    StringBuffer buf = new StringBuffer();
    while (m.find()) {
      String rep;
      try {
        rep = toExpressionChar(m.group(1));
      } catch (IllegalArgumentException e) {
        rep = m.group();
      }
      // quoteReplacement stops a produced "$" or "\" from being treated as a group reference by
      // appendReplacement.
      m.appendReplacement(
          buf, Matcher.quoteReplacement(rep));
    }
    m.appendTail(buf);
    Log.d("getExpression--", buf.toString());

    return buf.toString();
  }

  /**
   * parseInt throws NumberFormatException when the hex exceeds int range, and toChars throws
   * IllegalArgumentException for an invalid code point. Both are caught by getExpression as
   * IllegalArgumentException.
   */
  private String toExpressionChar(String tag) {
    int code = Integer.parseInt(tag, 16);
    char[] ch = Character.toChars(code);
    return String.valueOf(ch);
  }

  public String getOgTitle() {
    return ogTitle;
  }

  public void setOgTitle(String ogTitle) {
    this.ogTitle = ogTitle;
  }

  public String getOgContent() {
    return ogContent;
  }

  public void setOgContent(String ogContent) {
    this.ogContent = ogContent;
  }

  public String getOgImageUrl() {
    return ogImageUrl;
  }

  public String getUrlType() {
    return urlType;
  }

  public void setUrlType(String urlType) {
    this.urlType = urlType;
  }

  public String getFileGuid() {
    return fileGuid;
  }

  public void setFileGuid(String fileGuid) {
    this.fileGuid = fileGuid;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public void setOgImageUrl(String ogImageUrl) {
    this.ogImageUrl = ogImageUrl;
  }

  public String getOgUrl() {
    return ogUrl;
  }

  public void setOgUrl(String ogUrl) {
    this.ogUrl = ogUrl;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  /**
   * Overrides the base accessor with this class's own field, which encode and writeToParcel both
   * carry.
   */
  @Override
  public String getExtra() {
    return extra;
  }

  @Override
  public void setExtra(String extra) {
    this.extra = extra;
  }

  /**
   * Indexes the URL and then the title, skipping nulls, so the list holds zero to two entries;
   * content and ogContent are not searchable.
   */
  @Override
  public List<String> getSearchableWord() {

    List<String> result = new ArrayList<>();
    if (ogUrl != null) {
      result.add(ogUrl);
    }
    if (ogTitle != null) {
      result.add(ogTitle);
    }
    return result;
  }
}
