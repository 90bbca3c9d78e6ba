/*
 * Implements the task lookups behind TaskApi using the RongIMClient message store.
 * getTaskCombineMessageByUID fetches every requested message asynchronously into one shared list.
 * Once all lookups have answered, combineMessages builds a merged-message file, uploads it through
 * ThemeTask and returns the conversation details plus the file's remote URL. getNameList and
 * getSummaryList supply the preview names and lines, and queryMessageExists answers a single UId
 * with a 1/0 flag.
 */
package com.brivario.microapplication.business.api.biz.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.microapplication.sdk.openapi.ErrorCode;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import io.rong.imkit.R;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.forward.CombineMessageUtils;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.ThemeTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskPlugin implements ITaskPlugin{

    private JSBridgeWebView mWebView;
    @Override
    public IPlugin init(JSBridgeWebView webView) {
        this.mWebView = webView;
        return this;
    }

    @Override
    public void getTaskCombineMessageByUID(final List<String> messageUIDs, final IPluginCallback<Object> iPluginCallback) {
        // Without this check, an empty list would start no lookups and the callback would never
        // fire.
        if (messageUIDs.size() == 0) {
            iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
            return;
        }

        // Shared by all the lookup callbacks. It grows by one entry for each answered UId, found
        // or not, so its size reaching the request count marks the last answer; duplicate UIds
        // each count.
        final List<Message> messages = new ArrayList<>();
        for (String messageUId : messageUIDs) {
            RongIMClient.getInstance().getMessageByUid(messageUId, new RongIMClient.ResultCallback<Message>() {
                @Override
                public void onSuccess(Message message) {
                    if (message != null) {
                        // Found messages are kept ahead of the placeholders: the scan stops at the
                        // first entry with no conversation type and inserts there. Example for [a,
                        // b, c] where a is found, b fails and c is found: [a], then [a, empty],
                        // then c goes in at index 1, giving [a, c, empty]. Real messages keep the
                        // order in which their answers arrived, not the request order.
                        int index = 0;
                        while (index < messages.size() && messages.get(index).getConversationType() != null) {
                            index++;
                        }
                        messages.add(index, message);
                    } else {
                        // A null result is stored as a bare Message so the count still advances.
                        // combineMessages succeeds only when a real message sits at index 0.
                        messages.add(new Message());
                    }

                    if (messages.size() == messageUIDs.size()) {
                        combineMessages(messages, iPluginCallback);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    // A failed lookup counts like a missing message, so one bad UId does not stop
                    // the others from being combined.
                    messages.add(new Message());
                    if (messages.size() == messageUIDs.size()) {
                        combineMessages(messages, iPluginCallback);
                    }
                }
            });
        }
    }


    @Override
    public void queryMessageExists(final String messageUId, final IPluginCallback<Object> iPluginCallback) {
        // A successful lookup that returns a null message yields exists 0. An error from the
        // lookup itself becomes JSAPI_EXECUTE_FAIL instead.
        RongIMClient.getInstance().getMessageByUid(messageUId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                Map<String, Object> params = new HashMap<>();
                if (message == null) {
                    params.put("exists", 0);
                } else {
                    params.put("exists", 1);
                }

                if (iPluginCallback != null) {
                    iPluginCallback.onSuccess(params);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (iPluginCallback != null) {
                    iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
            }
        });

    }

    /**
     * Takes every conversation-level field from the first message, relying on
     * getTaskCombineMessageByUID having placed a real message there. A null or empty list does
     * nothing and never calls back.
     */
    private void combineMessages(List<Message> messageList, final IPluginCallback iPluginCallback) {
        if (messageList != null && !messageList.isEmpty()) {
            Message message = messageList.get(0);
            final Conversation.ConversationType conversationType = message.getConversationType();
            // No conversation type at index 0 means no UId resolved to a message, so the whole
            // request fails.
            if (conversationType == null) {
                if (iPluginCallback != null) {
                    iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                }
                return;
            }
            final String targetId = message.getTargetId();
            final String messageUId = message.getUId();
            final String senderId = message.getSenderUserId();
            final String objectName = message.getObjectName();
            // The display name comes from the cached staff info for a private chat or the cached
            // group info for a group. Any other type, or a cache miss, leaves it empty.
            String name = "";
            if (conversationType == Conversation.ConversationType.PRIVATE) {
                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                if (staffInfo != null) {
                    name = staffInfo.getName();
                }
            } else if (conversationType == Conversation.ConversationType.GROUP) {
                if (UserDataCacheManager.getInstance().getGroupInfo(targetId) != null) {
                    name = UserDataCacheManager.getInstance().getGroupInfo(targetId).getName();
                }
            }
            Uri uri = CombineMessageUtils.getInstance().getUrlFromMessageList(messageList);
            final Map<String, Object> params = new HashMap<>();
            params.put("conversationType", conversationType.getValue());
            params.put("targetId", targetId);
            params.put("messageUId", messageUId);
            params.put("objectName", objectName);
            params.put("conversationName", name);

            final Map<String, Object> content = new HashMap<>();
            List<String> summaryList = getSummaryList(messageList);
            // Only the first preview line feeds "summary": "Alice : hello" splits on ":" into
            // ["Alice ", " hello"] and keeps "hello". If the message text itself holds a colon,
            // only the part before that colon is kept.
            if (summaryList.size() > 0) {
                String summary = summaryList.get(0);
                if (summary.indexOf(":") != -1) {
                    String[] nameSummary = summary.split(":");
                    params.put("summary", nameSummary[1].trim());
                }
            }
            List<String> nameList = getNameList(messageList,conversationType);
            content.put("summaryList", summaryList);
            content.put("nameList", nameList);
            // For private chats this is the first distinct sender name. For groups getNameList
            // returns the group's own name, so senderName holds that instead.
            if (nameList.size() > 0) {
                params.put("senderName", nameList.get(0));
            }
            content.put("conversationType", conversationType.getValue());
            // "content" is attached to params only after the upload succeeds, with the remote URL
            // added to it. An upload failure reports only JSAPI_EXECUTE_FAIL.
            ThemeTask.getInstance().uploadFile(new File(uri.getPath()), new SimpleResultCallback<String>() {
                @Override
                public void onSuccessOnUiThread(String url) {
                    content.put("remoteUrl", url);
                    params.put("content", content);
                    if (iPluginCallback != null) {
                        iPluginCallback.onSuccess(params);
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    if (iPluginCallback != null) {
                        iPluginCallback.onFail(ErrorCode.JSAPI_EXECUTE_FAIL);
                    }
                }
            });
        }
    }

    /**
     * Outside groups, collects up to two distinct, non-empty sender names from the user cache and
     * skips senders that are not cached; e.g. senders Alice, Alice, Bob, Carol give [Alice, Bob].
     * In a group the list holds only the group's own name, looked up by the first message's target
     * id.
     */
    private List<String> getNameList(List<Message> messageList,Conversation.ConversationType mConversationType) {
        List<String> nameList = new ArrayList<>();
        if (!Conversation.ConversationType.GROUP.equals(mConversationType)){
            for (Message message : messageList) {
                if (nameList.size() == 2) {
                    return nameList;
                }

                UserInfo userInfo = io.rong.imkit.userinfo.cache.UserDataCacheManager.getInstance().getUserInfo(message.getSenderUserId());
                if (userInfo == null) {
                    SLog.d("Teams-Log", "TaskPlugin", "getNameList name is null, msg:" + message);
                    continue;
                }
                String senderNickName = userInfo.getName();
                if (!TextUtils.isEmpty(senderNickName) && !nameList.contains(senderNickName)) {
                    nameList.add(senderNickName);
                }
            }
        }else {
            Group groupInfo = UserDataCacheManager.getInstance().getGroup(messageList.get(0).getTargetId());
            if (groupInfo != null){
                String groupName = groupInfo.getName();
                if (!TextUtils.isEmpty(groupName) && !nameList.contains(groupName)) {
                    nameList.add(groupName);
                }
            }
        }
        return nameList;
    }

    private List<String> getSummaryList(List<Message> messageList) {
        List<String> summaryList = new ArrayList<>();
        // combineMessages has already rejected a null conversation type at index 0, so the equals
        // call below always has a receiver.
        Conversation.ConversationType conversationType = messageList.get(0).getConversationType();
        for (int i = 0; i < messageList.size(); i++) {
            // At most four preview lines are built; the loop returns as soon as index 4 is
            // reached.
            if (i >= 4) {
                return summaryList;
            }

            Message message = messageList.get(i);
            UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(message.getSenderUserId());
            String senderName = "";
            // In a group the member's group nickname wins. The cached user name is the fallback
            // when the nickname is missing or empty.
            if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                GroupUserInfo groupUserInfo = UserDataCacheManager.getInstance().getGroupUserInfo(message.getTargetId(), message.getSenderUserId());
                if (groupUserInfo != null) {
                    senderName = groupUserInfo.getNickname();
                }
            }

            if (TextUtils.isEmpty(senderName) && userInfo != null) {
                senderName = userInfo.getName();
            }
            MessageContent messageContent = message.getContent();
            String summary = "";
            Context context = BaseApplication.getContext();
            if (context != null && messageContent != null) {
                // The message type is read from the content class's MessageTag annotation. Four
                // types get a fixed string resource, and every other type uses the summary from
                // the conversation config. Without a context or content the summary stays empty.
                MessageTag messageTag = messageContent.getClass().getAnnotation(MessageTag.class);
                String objectName = null;
                if (messageTag != null) {
                    objectName = messageTag.value();
                }
                if ("RC:CardMsg".equals(objectName)) {
                    summary = context.getString(io.rong.imkit.R.string.rc_message_content_card);
                } else if ("RC:StkMsg".equals(objectName)) {
                    summary = context.getString(R.string.rc_message_content_sticker);
                } else if ("RC:VCSummary".equals(objectName) || "RC:VSTMsg".equals(objectName)) {
                    summary = context.getString(R.string.rc_message_content_vst);
                } else if ("RCJrmf:RpMsg".equals(objectName)) {
                    summary = context.getString(R.string.rc_message_content_rp);
                } else {
                    CharSequence sum = RongConfigCenter.conversationConfig().getMessageSummary(BaseApplication.getContext(), messageContent);
                    summary = sum.toString();
                }
            }
            // Each line has the form "sender : summary", e.g. "Bob : hi", and combineMessages
            // relies on this colon when it extracts the first summary.
            summaryList.add(senderName + " : " + summary);
        }
        return summaryList;
    }


    /**
     * No activity results are handled here, since neither lookup starts an activity.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
