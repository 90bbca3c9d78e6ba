/*
 * Binds one-to-one rows in the conversation list with a custom layout and adds three things after
 * the base binding: two app-update badges, an avatar pendant, and, for conversations titled
 * "worknotice", a preview text mapped through WorkNoticeConst. Badge state depends on the peer's
 * user type and on a per-app notification list. When either is missing, it is loaded on a worker
 * thread and stored on the conversation on the UI thread, and the badge step reruns only if the
 * holder's target-id tag still matches. Each rerun fills one missing piece, so a staff peer with
 * nothing cached may take two rounds.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.widget.RadiusImageView;
import cn.rongcloud.widget.RadiusPendantView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.SingleConversation;
import io.rong.imkit.conversationlist.provider.PrivateConversationProvider;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;

public class RcePrivateChatItemProvider extends PrivateConversationProvider {
    private static final String TAG = "RcePrivateChatItemProvider";

    @Override
    public boolean isItemViewType(BaseUiConversation data) {
        return Conversation.ConversationType.PRIVATE.equals(data.mCore.getConversationType());
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return cn.rongcloud.rce.kit.R.layout.rce_fragment_private_chat_provider;
    }

    @Override
    public void bindViewHolder(RecyclerViewHolder holder, BaseUiConversation data, int position, List<BaseUiConversation> mDataList, IViewProviderListener<BaseUiConversation> listener) {
        super.bindViewHolder(holder, data, position, mDataList, listener);
        if (data instanceof SingleConversation) {
            SingleConversation singleConversation = (SingleConversation) data;
            dealAppUpdateNotice(holder, singleConversation);
            dealAvatarPendant(holder, singleConversation);
            // Work-notice rows replace the preview with a mapped string: TextMessage previews use
            // the typeId field of the JSON extra, and WorkNoticeContentMessage previews use the
            // title.
            if (TextUtils.equals(singleConversation.mCore.getConversationTitle(), "worknotice")) {
                MessageContent messageContent = singleConversation.mCore.getLatestMessage();
                if (messageContent instanceof TextMessage) {
                    String extra = ((TextMessage) messageContent).getExtra();
                    if (!TextUtils.isEmpty(extra)) {
                        try {
                            // Malformed JSON is caught as JsonSyntaxException. JSON that parses to
                            // null, such as the literal null, makes parsedExtra null, and the
                            // field read then throws the caught NullPointerException. Either way
                            // the base preview stays.
                            Extra parsedExtra = new Gson().fromJson(extra, Extra.class);
                            String typeId = parsedExtra.typeId;
                            holder.text(R.id.rc_conversation_content, WorkNoticeConst.transfer(typeId));
                        } catch (JsonSyntaxException e) {
                            SLog.e("Teams-Log", TAG, e.getMessage());
                        } catch (NullPointerException e) {
                            SLog.e("Teams-Log", TAG, e.getMessage());
                        }
                    }
                } else if (messageContent instanceof WorkNoticeContentMessage) {
                    WorkNoticeContentMessage workNoticeContentMessage = (WorkNoticeContentMessage) messageContent;
                    String title = workNoticeContentMessage.getTitle();
                    holder.text(R.id.rc_conversation_content, WorkNoticeConst.transfer(title));
                }
            }
        }
    }

    private void dealAvatarPendant(RecyclerViewHolder holder, SingleConversation data) {
        RadiusPendantView rpvAvatarPendant = (RadiusPendantView) holder.findViewById(cn.rongcloud.rce.kit.R.id.rc_conversation_portrait);
        // The pendant starts hidden on each bind; only a non-empty pendant URL, with an existing
        // pendant image view, is passed on to the view.
        rpvAvatarPendant.setUserPortraitPendantVisible(View.GONE);
        RadiusImageView pendantImageView = rpvAvatarPendant.getUserPortraitPendant();
        Log.d(TAG, "挂件更新dealAvatarPendant: data.getPendantUrl()：" + data.getPendantUrl());
        if (!TextUtils.isEmpty(data.getPendantUrl()) && pendantImageView != null) {
            rpvAvatarPendant.setUserPortraitPendantUrl(data.getPendantUrl());
        } else {
            rpvAvatarPendant.setUserPortraitPendantVisible(View.GONE);
        }
    }

    private void dealAppUpdateNotice(RecyclerViewHolder holder, SingleConversation data) {
        FrameLayout flOkr = (FrameLayout) holder.findViewById(R.id.fl_okr);
        FrameLayout flWeekly = (FrameLayout) holder.findViewById(R.id.fl_weekly);
        // Both badges are hidden first so a recycled holder never keeps badges from its previous
        // conversation; only the checks below show them again.
        if (flOkr != null) flOkr.setVisibility(View.GONE);
        if (flWeekly != null) flWeekly.setVisibility(View.GONE);

        final String targetId = data.mCore.getTargetId();
        // The fl_okr id is reused as the tag key that remembers the target; async callbacks
        // compare against it before rebinding.
        holder.itemView.setTag(R.id.fl_okr, targetId);
        UserType userType = data.getUserType();
        if (userType != null) {
            // Only STAFF peers can get badges; any other known type leaves both hidden.
            if (userType == UserType.STAFF) {
                List<AppNotificationInfo> list = data.getAppNotificationInfos();
                if (list != null) {
                    // For each entry, an UNREAD status shows the badge that matches its appSign.
                    // "okr" entries skip the "weekly" check, and other signs are ignored. Example:
                    // [okr READ, weekly UNREAD] shows only flWeekly.
                    for (AppNotificationInfo info : list) {
                        String appSign = info.getAppSign();
                        AppNotificationStatus status = info.getAppNotificationStatus();
                        if (TextUtils.equals(appSign, "okr")) {
                            if (status == AppNotificationStatus.UNREAD) {
                                // OKR有更新
                                if (flOkr != null) flOkr.setVisibility(View.VISIBLE);
                            }
                            continue;
                        }
                        if (TextUtils.equals(appSign, "weekly")) {
                            if (status == AppNotificationStatus.UNREAD) {
                                // 日周月报有更新
                                if (flWeekly != null) flWeekly.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result from the database leaves the list null, so the next
                            // bind queries again; an empty list is stored and ends further
                            // lookups.
                            final List<AppNotificationInfo> list = AppNotificationTask.getInstance().getAppNotificationInfosFromDB(targetId);
                            if (list != null) {
                                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list is stored even if the holder has moved on, so
                                        // the next bind of this conversation uses it without a
                                        // query.
                                        data.updateAppNotificationList(list);
                                        if (TextUtils.equals(targetId, (String) holder.itemView.getTag(R.id.fl_okr))) {
                                            dealAppUpdateNotice(holder, data);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else {
            // Unknown user type: staff info is fetched off the UI thread. If none is found, the
            // type stays null and the badges stay hidden until a later bind.
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(targetId);
                    if (staffInfo != null) {
                        ThreadManager.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // After the type is set, the rerun may take the STAFF branch and
                                // start loading the notification list.
                                data.setUserType(staffInfo.getUserType());
                                if (TextUtils.equals(targetId, (String) holder.itemView.getTag(R.id.fl_okr))) {
                                    dealAppUpdateNotice(holder, data);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Gson target for the text message extra, filled by JSON key name; only typeId is read.
     */
    private class Extra {
        String typeId;
        String source;
    }
}
