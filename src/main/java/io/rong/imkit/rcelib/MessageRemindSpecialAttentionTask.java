/*
 * Turns incoming IM messages into app-local broadcasts that drive a special-attention reminder,
 * and tracks which activity is in front so that no reminder is shown for the chat already open.
 * onInit registers two things: an activity lifecycle callback and a receive-message router. The
 * router handles UpdateStatusMessage commands by refreshing the special-attention list from the
 * cached version or by sending a hide/close broadcast. Every other message goes through filters
 * (tag flags, self-sent, special-attention match, permission) and is then handed to the main
 * thread. There the summary, sender and avatar are resolved and a reminder broadcast is sent. The
 * lifecycle callbacks write isTopActivityForChatActivity, and the main-thread runnable reads it,
 * so both run on the main thread.
 */
package io.rong.imkit.rcelib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.SpecialAttentionListInfo;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ParcelableToStringUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.lang.ref.WeakReference;

/**
 * Process-wide singleton obtained through getInstance; as an ITask it is set up through onInit
 * with the Application and a TaskDispatcher.
 */
public class MessageRemindSpecialAttentionTask extends ITask {
    /**
     * Last resumed activity; reset to null only when that same activity is stopped, so null means
     * no tracked activity is in front.
     */
    private Activity mTopForegroundActivity;
    /**
     * Becomes true on a resume when no activity was tracked, and false when the tracked activity
     * stops.
     */
    private boolean mIsInForeground;
    private static WeakReference<Activity> sTopActivity;
    private int activityCount = 0;
    /**
     * 判断当前最前面的界面是不是聊天界面
     */
    private boolean isTopActivityForChatActivity;

    /**
     * The holder idiom defers creation to the first call; JVM class initialization guarantees a
     * single instance without explicit locking.
     */
    public static MessageRemindSpecialAttentionTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Loaded only when getInstance first touches sIns, which makes the instance lazy.
     */
    private static class SingleTonHolder {
        private static MessageRemindSpecialAttentionTask sIns = new MessageRemindSpecialAttentionTask();
    }

    /**
     * Keeps the superclass setup before registering anything. The captured application is later
     * used as the Context for message summaries and broadcasts.
     */
    @Override
    protected void onInit(final Application application, TaskDispatcher dispatcher) {
        super.onInit(application, dispatcher);
        registerActivityLifecycleCallback(application);
        // The router returns false on every path, both when it ignores a message and when it sends
        // a broadcast.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
                                                                @Override
                                                                public boolean onReceived(Message message, int left,
                                                                                          boolean hasPackage, boolean offline) {
                                                                    MessageContent content = message.getContent();
                                                                    message.getObjectName();
                                                                    Log.d(TAG,"特别关注onReceived: "+ offline);

                                                                    // Messages delivered as offline are dropped before
                                                                    // any check, so they trigger neither a list sync nor
                                                                    // a reminder.
                                                                    if (offline) {
                                                                        return false;
                                                                    }
                                                                    if (content instanceof UpdateStatusMessage) {
                                                                        UpdateStatusMessage updateMessage = (UpdateStatusMessage) content;
                                                                        UpdateStatusMessage.CommandType commandType = updateMessage.getCommandType();
                                                                        UpdateStatusMessage.OperationType operationType = updateMessage.getOperationType();
                                                                        // Returning early matters because a switch on a null
                                                                        // enum reference throws NullPointerException.
                                                                        if (commandType == null) {
                                                                            return false;
                                                                        }

                                                                        // Command types other than the two cases below match
                                                                        // nothing and fall through to the final return
                                                                        // false.
                                                                        switch (commandType) {
                                                                            case APP_SYNC_MESSAGE_SPECIAL_ATTENTION_STATUS:
                                                                                //通知消息特别关注相关操作
                                                                                SLog.d("Teams-Log", TAG, "特别关注相关操作：APP_SYNC_MESSAGE_SPECIAL_ATTENTION_STATUS", true);
                                                                                // 获取保存在本地的当前版本
                                                                                long currentVersion = 0;
                                                                                // currentVersion stays 0 when the cache is empty or
                                                                                // the JSON parses to null, so the request then
                                                                                // carries version 0.
                                                                                String cacheList = CommonCacheUtil.getInstance().getSpecialAttentionList();
                                                                                if (!TextUtils.isEmpty(cacheList)) {
                                                                                    SpecialAttentionListInfo info = GsonUtil.getInstance().fromJson(cacheList, SpecialAttentionListInfo.class);
                                                                                    if (info != null) {
                                                                                        currentVersion = info.getVersion();
                                                                                    }
                                                                                }
                                                                                // Only the locally cached version is sent; how the
                                                                                // returned list updates the cache is left to
                                                                                // UserTask.
                                                                                UserTask.getInstance().requestSpecialAttentionList(currentVersion);
                                                                                break;
                                                                            case APP_SYNC_MESSAGE_SPECIAL_ATTENTION_OPERATION:

                                                                                // Without the chat:follow permission, no close/hide
                                                                                // broadcast is sent for synced operations.
                                                                                if (!CommonCacheUtil.getInstance().hasPermission("chat:follow")) {
                                                                                    return false;
                                                                                }
                                                                                String target = updateMessage.getTargetId();
                                                                                String uid = updateMessage.getId();
                                                                                int conversationType = updateMessage.getConversationType();
                                                                                SLog.d("Teams-Log", TAG, "特别关注相关操作：0忽略 1回到原文 2标记已读 3关闭 4清除全部---当前target:" + target + "  uid:" + uid + " conversationType:" + conversationType, true);
                                                                                // The broadcast is sent from the UI thread.
                                                                                // operationType is read inside the Runnable, which
                                                                                // is allowed because the local is never reassigned.
                                                                                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // Maps operation types to broadcast codes: close-one
                                                                                        // or favorite-add send 3, favorite-delete sends 2,
                                                                                        // delete-all sends 4. Any other operation type sends
                                                                                        // nothing.
                                                                                        if (operationType == UpdateStatusMessage.OperationType.SPECIAL_ATTENTION_REMIND_CLOSE_SOMEONE
                                                                                                || operationType == UpdateStatusMessage.OperationType.FAVORITES_ADD) {
                                                                                            //特别关注关闭某一项或添加到收藏
                                                                                            sendBroad(application, target, uid, 3);
                                                                                        } else if (operationType == UpdateStatusMessage.OperationType.FAVORITES_DELETE) {
                                                                                            // 取消收藏
                                                                                            sendBroad(application, target, uid, 2);
                                                                                        } else if (operationType == UpdateStatusMessage.OperationType.SPECIAL_ATTENTION_REMIND_DELETE_ALL) {
                                                                                            //删除全部消息
                                                                                            sendBroad(application, target, uid, 4);
                                                                                        }
                                                                                    }
                                                                                });
                                                                                break;
                                                                        }
                                                                    } else {
                                                                        // A message type without a MessageTag annotation
                                                                        // passes this check. With one, both low bits must be
                                                                        // set, for example flag 3 gives 3 & 3 = 3 and
                                                                        // passes, while flag 1 gives 1 & 3 = 1 and is
                                                                        // rejected.
                                                                        MessageTag flag = message.getContent().getClass().getAnnotation(MessageTag.class);
                                                                        if (flag != null) {
                                                                            if ((flag.flag() & 3) != 3) {
                                                                                SLog.d("Teams-Log", TAG, "特别关注当前消息不计数不弹弹窗：" + message.getObjectName());
                                                                                return false;//不计数不存储就不弹弹窗
                                                                            }
                                                                        }
                                                                        // 是否是特别关注的人发的消息
                                                                        String target = message.getTargetId();
                                                                        // Messages whose sender equals the current user id
                                                                        // never produce a reminder, even in a conversation
                                                                        // under special attention.
                                                                        String senderUserId = message.getSenderUserId();
                                                                        if (TextUtils.equals(senderUserId, CacheTask.getInstance().getUserId())) {
                                                                            SLog.d("Teams-Log", TAG, "特别关注当前消息是自己发的不弹弹窗");
                                                                            return false;
                                                                        }else {

                                                                            // A match on either id is enough. The conversation
                                                                            // target covers a followed private peer or group,
                                                                            // and the sender id covers a followed person writing
                                                                            // in any group.
                                                                            boolean isSpecialAttentionTarget = CommonCacheUtil.getInstance().isSpecialAttentionUser(target) || CommonCacheUtil.getInstance().isSpecialAttentionUser(senderUserId);
                                                                            boolean isHasPermission = CommonCacheUtil.getInstance().hasPermission("chat:follow");
                                                                            Log.d(TAG,"特别关注onReceived: isSpecialAttentionTarget："+ isSpecialAttentionTarget + " isHasPermission:" +isHasPermission);

                                                                            // Both the attention match and the chat:follow
                                                                            // permission are required. The actual reminder work
                                                                            // is posted to the main looper.
                                                                            if (isSpecialAttentionTarget && isHasPermission) {
                                                                                // Posting to the main looper keeps the read of
                                                                                // isTopActivityForChatActivity on the thread where
                                                                                // the lifecycle callbacks write it.
                                                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                //如果当前的界面在和该消息target聊天的界面就不推送了
                                                                                                if (isTopActivityForChatActivity
                                                                                                        && TextUtils.equals(target, CommonCacheUtil.getInstance().getCurrentChattingTarget())) {
                                                                                                    // Suppression needs both conditions. If ChatActivity
                                                                                                    // is in front but open for a different target, the
                                                                                                    // reminder is still sent.
                                                                                                    return;
                                                                                                }
                                                                                                MessageContent messageContent = message.getContent();
                                                                                                // The summary comes from the configured conversation
                                                                                                // settings for this content type. An empty summary
                                                                                                // ends processing and no broadcast is sent.
                                                                                                Spannable s = RongConfigCenter.conversationConfig().getMessageSummary(application, messageContent);
                                                                                                if (TextUtils.isEmpty(s.toString())) {
                                                                                                    return;
                                                                                                }
                                                                                                // The whole message is serialized to a string and
                                                                                                // travels in the messageStr extra, so receivers get
                                                                                                // the full message along with the display fields.
                                                                                                String messageStr = ParcelableToStringUtils.object2String(message);

                                                                                                String targetId = message.getTargetId();
                                                                                                Conversation.ConversationType conversationType = message.getConversationType();
                                                                                                // Marked final because the group branch uses it
                                                                                                // inside the anonymous callback.
                                                                                                final String uId = message.getUId();
                                                                                                String userId = message.getSenderUserId();
                                                                                                long sendTime = message.getSentTime();
                                                                                                String senderName = "";
                                                                                                // Only PRIVATE and GROUP conversations produce a
                                                                                                // broadcast; other conversation types end here
                                                                                                // without one.
                                                                                                if (conversationType == Conversation.ConversationType.PRIVATE) {
                                                                                                    // In a private chat the targetId is the peer, so
                                                                                                    // name and avatar come from that user's cached staff
                                                                                                    // info. A cache miss leaves both empty rather than
                                                                                                    // fetching.
                                                                                                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(targetId, true);
                                                                                                    String avatar = "";
                                                                                                    if (staffInfo != null) {
                                                                                                        senderName = staffInfo.getName();
                                                                                                        avatar = staffInfo.getPortraitUrl();
                                                                                                    }
                                                                                                    // Built as name + ":" + summary. With a cache miss
                                                                                                    // and summary "hi", pushContent becomes ":hi";
                                                                                                    // groupName is passed empty for private chats.
                                                                                                    String pushContent = senderName + ":" + s.toString();
                                                                                                    sendBroad(application, targetId, uId, senderName, "", conversationType.getValue(), pushContent, avatar, sendTime, messageStr);
                                                                                                } else if (conversationType == Conversation.ConversationType.GROUP) {
                                                                                                    // In a group, the sender's own staff info supplies
                                                                                                    // only the name; the avatar comes from the group
                                                                                                    // below.
                                                                                                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userId, false);
                                                                                                    if (staffInfo != null) {
                                                                                                        senderName = staffInfo.getName();
                                                                                                    }
                                                                                                    String pushContent = senderName + ":" + s.toString();
                                                                                                    // Copied into a new local because senderName is
                                                                                                    // reassigned above and so cannot be captured by the
                                                                                                    // anonymous callback.
                                                                                                    String finalSenderName = senderName;
                                                                                                    // The group lookup finishes asynchronously, so this
                                                                                                    // broadcast can arrive after later messages'
                                                                                                    // broadcasts.
                                                                                                    UserDataCacheManager.getInstance().getGroupInfo(targetId, new SimpleResultCallback<GroupInfo>() {
                                                                                                        @Override
                                                                                                        public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                                                                                            // If no group info is returned, no reminder is
                                                                                                            // broadcast for this group message.
                                                                                                            if (groupInfo != null) {
                                                                                                                String groupName = groupInfo.getName();
                                                                                                                String avatar = groupInfo.getPortraitUrl();
                                                                                                                sendBroad(application, targetId, uId, finalSenderName, groupName, conversationType.getValue(), pushContent, avatar, sendTime, messageStr);
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                );
                                                                            }
                                                                        }

                                                                    }
                                                                    return false;
                                                                }
                                                            }
        );
    }
    /**
     * Hide variant: carries only targetId, uid, the operation code and isHideSpecialView=true, so
     * receivers can tell it apart from a new-message reminder.
     */
    private void sendBroad(Context context, String target, String uid, int operationType) {
        Intent intent = new Intent("com.message.receiver.special.attention");
        // Restricting the intent to this app's package means only this app's receivers get the
        // broadcast.
        intent.setPackage(context.getPackageName());
        intent.putExtra("targetId", target);
        intent.putExtra("uid", uid);
        intent.putExtra("isHideSpecialView", true);
        intent.putExtra("operationType", operationType);
        context.sendBroadcast(intent);
    }

    /**
     * Reminder variant: carries display data (names, content, avatar, send time) plus the
     * serialized message, and has no isHideSpecialView or operationType extras.
     */
    private void sendBroad(Context context, String target, String uid, String senderName, String groupName, int
            conversationType, String content, String avatar, long sendTime, String messageStr) {
        Intent intent = new Intent("com.message.receiver.special.attention");
        // Same package restriction as the hide variant, so reminder content stays inside the app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("targetId", target);
        intent.putExtra("uid", uid);
        intent.putExtra("senderName", senderName);
        intent.putExtra("groupName", groupName);
        intent.putExtra("conversationType", conversationType);
        intent.putExtra("pushContent", content);
        intent.putExtra("portraitUrl", avatar);
        intent.putExtra("sendTime", sendTime);
        intent.putExtra("messageStr", messageStr);
        context.sendBroadcast(intent);
    }
    /**
     * Only resume and stop are handled; the other callbacks are empty.
     */
    private void registerActivityLifecycleCallback(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // On a transition between this app's activities the previous one is still tracked,
                // so this flag changes only when nothing was in front.
                if (mTopForegroundActivity == null) {
                    mIsInForeground = true;
                }
                // Each resume overwrites the tracked activity, so it always reflects the most
                // recently resumed one.
                mTopForegroundActivity = activity;
                String chatActivityName = "ChatActivity";
                String topActivityName = activity.getClass().getSimpleName();
                // Compares simple class names only, so a class named ChatActivity in any package
                // matches, and a subclass with another name does not.
                isTopActivityForChatActivity = (!TextUtils.isEmpty(topActivityName) && topActivityName.equals(chatActivityName));
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The identity check matters because, when going from A to B, Android resumes B
                // before stopping A. Without the check, A's stop would wipe out B's tracking.
                if (mTopForegroundActivity == activity) {
                    mIsInForeground = false;
                    // Clearing this flag lets reminders be sent again once the chat screen leaves
                    // the foreground.
                    isTopActivityForChatActivity = false;
                    mTopForegroundActivity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // 判断当前消息是不是"SK:RMInvite", "ZJ:VCInvite", "ZJ:MeetingCallInvite"
    public boolean isSameMessageObjectName(String messageName) {
        // The comparison is exact and case-sensitive. A null messageName returns false, because
        // TextUtils.equals returns false for a non-null string against null.
        String[] listName = new String[]{ "ZJ:MeetingCallInvite","ZJ:VCInvite", "SK:RMInvite"};
        for (int i = 0; i < listName.length; i++) {
            if (TextUtils.equals(listName[i],messageName)){
                return true;
            }
        }
        // Reached only when none of the three names matched.
        return false;
    }

}
