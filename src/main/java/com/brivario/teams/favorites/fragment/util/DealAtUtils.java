/*
 * Strips @-mentions from the text of a TextMessage or OGUrlParserContentMessage, changing the
 * content object in place. dealAtMessage passes the content and the conversation target id to
 * updateMessageContent, which reads the text, asks getContentString for a cleaned copy and writes
 * it back. getContentString first has parseMentionedInfo fill a shared id list, either from a JSON
 * extra or from the MentionedInfo itself. It then removes "@name" for each id, using names from
 * the local group member store, and finally removes one "@all" form. Any other content type is
 * left as it is.
 */
package com.brivario.teams.favorites.fragment.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.feature.mention.MentionedInfoBean;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class DealAtUtils {

  /**
   * Serves both as a gate (text without it is never touched) and as the prefix of every search
   * string.
   */
  private static final String CALL_TARGET_USER_SYMBOL = "@";

  /**
   * 去除文本消息内容中被@的群成员名称及@所有人
   */
  public static void dealAtMessage(Message message) {
    if (message == null) {
      return;
    }
    String targetId = message.getTargetId();
    MessageContent msgContent = message.getContent();
    if (msgContent == null) {
      return;
    }
    // A fresh list on every call; parseMentionedInfo appends to it and getContentString's loop
    // reads it.
    List<String> result = new ArrayList<>();
    updateMessageContent(msgContent, msgContent.getMentionedInfo(), result, targetId);
  }

  private static void updateMessageContent(
      final MessageContent msgContent,
      MentionedInfo mentionedInfo,
      List<String> result,
      String targetId) {

    // Only these two content types are rewritten; for any other type the call is a no-op.
    if (msgContent instanceof TextMessage || msgContent instanceof OGUrlParserContentMessage) {
      String content = getContentFromType(msgContent);
      String formatContent = getContentString(msgContent, mentionedInfo, content, result, targetId);
      // An empty result is never written back, so "@所有人" alone stays as it was instead of becoming
      // empty text.
      if (!TextUtils.isEmpty(formatContent)) {
        setContentByType(msgContent, formatContent);
      }
    }
  }

  private static String getContentFromType(final MessageContent msgContent) {
    if (msgContent instanceof TextMessage) {
      return ((TextMessage) msgContent).getContent();
    } else {
      // Reached only for OGUrlParserContentMessage, because updateMessageContent checks the type
      // before calling.
      return ((OGUrlParserContentMessage) msgContent).getContent();
    }
  }

  private static String getContentString(
      MessageContent msgContent,
      MentionedInfo mentionedInfo,
      String content,
      List<String> result,
      String targetId) {
    // If any condition fails, for example no mention info or no "@" in the text, the text is
    // returned unchanged.
    if (mentionedInfo != null
        && !TextUtils.isEmpty(content)
        && content.contains(CALL_TARGET_USER_SYMBOL)
        && mentionedInfo.getType() != null) {
      //1、 Parse MentionInfo
      parseMentionedInfo(msgContent, mentionedInfo, result);
      //2、filter @user name
      if (!result.isEmpty() && !TextUtils.isEmpty(targetId)) {
        // Removals build on one another; an id whose name is empty or absent from the text leaves
        // it unchanged.
        for (String userId : result) {
          content = requestUserInfoSetData(content, targetId, userId);
        }
      }
      //3、filter @all
      content = filterAll(content);
    }
    return content;
  }

  /**
   * Two sources of ids. With a non-empty extra and type ALL, the extra is parsed as a
   * MentionedInfoBean, and malformed JSON adds nothing. With a null or empty extra and type ALL or
   * PART, the MentionedInfo's own list is used. A non-empty extra with type PART adds no ids.
   */
  private static void parseMentionedInfo(
      MessageContent msgContent, MentionedInfo mentionedInfo, List<String> result) {
    String extra = msgContent.getExtra();
    // isJsonString is true exactly when extra is null or empty.
    boolean isJsonString = extra == null || extra.isEmpty();
    if (extra != null
        && !extra.isEmpty()
        && (mentionedInfo.getType() == MentionedInfo.MentionedType.ALL)) {
      final Gson gson = new Gson();
      MentionedInfoBean infoBean;
      try {
        infoBean = gson.fromJson(extra, MentionedInfoBean.class);
      } catch (JsonSyntaxException e) {
        infoBean = null;
      }
      if (infoBean != null) {
        List<String> userIdList = infoBean.getUserIdList();
        if (userIdList != null && !userIdList.isEmpty()) {
          result.addAll(userIdList);
        }
      }
    } else {
      if (isJsonString
          && (mentionedInfo.getType() == MentionedInfo.MentionedType.ALL
              || mentionedInfo.getType() == MentionedInfo.MentionedType.PART)) {
        List<String> userIdList = mentionedInfo.getMentionedUserIdList();
        if (userIdList != null && !userIdList.isEmpty()) {
          result.addAll(mentionedInfo.getMentionedUserIdList());
        }
      }
    }
  }

  private static String filterAll(String content) {
    if (content.contains(CALL_TARGET_USER_SYMBOL + "所有人")) {
      content = content.replace(CALL_TARGET_USER_SYMBOL + "所有人", "");
    } else if (content.contains(CALL_TARGET_USER_SYMBOL + "ALL")) {
      content = content.replace(CALL_TARGET_USER_SYMBOL + "ALL", "");
    }
    return content;
  }

  private static String requestUserInfoSetData(String content, String targetId, String userId) {
    String atSymbols = content;
    String userInfoName =
        GroupTask.getInstance().getGroupMemberFromDb(targetId, userId).getName();
    String sourceString = CALL_TARGET_USER_SYMBOL + userInfoName;
    if (!TextUtils.isEmpty(userInfoName) && atSymbols.contains(sourceString)) {
      atSymbols = atSymbols.replace(sourceString, "");
    }
    return atSymbols;
  }

  /**
   * Mirrors getContentFromType: it writes back to whichever of the two supported types the content
   * is.
   */
  private static void setContentByType(final MessageContent msgContent, String atString) {
    if (msgContent instanceof TextMessage) {
      ((TextMessage) msgContent).setContent(atString);
      return;
    }

    if (msgContent instanceof OGUrlParserContentMessage) {
      ((OGUrlParserContentMessage) msgContent).setContent(atString);
    }
  }
}
