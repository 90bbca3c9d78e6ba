/*
 * Shows an in-app top snackbar for incoming messages while the app is in the foreground. init
 * registers two listeners: a lifecycle callback that tracks the most recently resumed activity,
 * and a receive-message listener. Each received message must pass shouldNotify, which needs the
 * app in the foreground, the more-window closed, an online message and a conversation other than
 * the current one. The message then passes only if its channel notification level is default, or
 * if it mentions everyone or the current user. preToNotify builds the snackbar on the top
 * activity's content view, taking title and portrait from the staff cache for private chats and
 * from group info for groups. Tapping the snackbar routes to the more-window conversation screen
 * and sets isMoreWindowOpen, which suppresses further snackbars until setMoreWindowOpen(false) is
 * called.
 */
package io.rong.imkit.notification;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.topsnackbar.TSnackbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.rong.imkit.IMCenter;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.ChannelClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;

public class MoreWindowManager {
    /**
     * Becomes true when an activity resumes while none is tracked, and false when the tracked
     * activity stops; shouldNotify is its only reader.
     */
    private boolean mIsInForeground;

    /**
     * The last resumed activity. It is cleared only when that same activity stops, so snackbars
     * attach to its content view and clicks route from it.
     */
    private Activity mTopForegroundActivity;

    /**
     * Set to true by a snackbar tap; while it is true, shouldNotify rejects every message. Only
     * setMoreWindowOpen resets it.
     */
    private boolean isMoreWindowOpen = false;

    /**
     * Target id of the conversation currently on screen, set from outside; messages for this
     * target id get no snackbar.
     */
    private String currentConversationId = "";

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation runs that once.
     */
    private static class SingletonHolder {
        static MoreWindowManager sInstance = new MoreWindowManager();
    }

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public static MoreWindowManager getInstance() {
        return SingletonHolder.sInstance;
    }

    private MoreWindowManager() {
    }

    /**
     * Nothing is shown until this is called, since both the activity tracking and the message
     * listener are registered here.
     */
    public void init(Application application) {
        registerActivityLifecycleCallback(application);
        IMCenter.getInstance()
                .addOnReceiveMessageListener(
                        new RongIMClient.OnReceiveMessageWrapperListener() {
                            @Override
                            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {

                                // The cheap local checks run first, so rejected messages never
                                // trigger the asynchronous notification-level lookup.
                                if (shouldNotify(message, left, hasPackage, offline)) {
                                    // The lookup is asynchronous, so onSuccess can run after the
                                    // foreground state has changed; preToNotify re-reads the top
                                    // activity for that reason.
                                    ChannelClient.getInstance()
                                            .getConversationChannelNotificationLevel(
                                                    message.getConversationType(),
                                                    message.getTargetId(),
                                                    message.getChannelId(),
                                                    new IRongCoreCallback.ResultCallback<
                                                            IRongCoreEnum.PushNotificationLevel>() {
                                                        @Override
                                                        public void onSuccess(IRongCoreEnum.PushNotificationLevel pushNotificationLevel) {
                                                            //判断免打扰等级
                                                            if (pushNotificationLevel
                                                                    == IRongCoreEnum.PushNotificationLevel
                                                                    .PUSH_NOTIFICATION_LEVEL_DEFAULT) {
                                                                // With the default level every message that passed
                                                                // shouldNotify is shown.
                                                                preToNotify(message);
                                                            } else if (message
                                                                    .getContent()
                                                                    .getMentionedInfo()
                                                                    != null) {
                                                                MentionedInfo mentionedInfo =
                                                                        message.getContent().getMentionedInfo();
                                                                // For any other level only mentions get through: an
                                                                // @all, or a PART mention whose user list contains
                                                                // the current user. Example: mention PART with list
                                                                // [u1, u2] and current user u2 is shown; current
                                                                // user u3 is dropped. A message with no mention info
                                                                // is dropped as well.
                                                                if (mentionedInfo
                                                                        .getType()
                                                                        .equals(
                                                                                MentionedInfo.MentionedType
                                                                                        .ALL)
                                                                        || (mentionedInfo
                                                                        .getType()
                                                                        .equals(
                                                                                MentionedInfo
                                                                                        .MentionedType
                                                                                        .PART)
                                                                        && mentionedInfo
                                                                        .getMentionedUserIdList()
                                                                        != null
                                                                        && mentionedInfo
                                                                        .getMentionedUserIdList()
                                                                        .contains(
                                                                                RongIMClient
                                                                                        .getInstance()
                                                                                        .getCurrentUserId()))) {
                                                                    preToNotify(message);
                                                                }
                                                            }
                                                        }

                                                        // A failed lookup drops the notification without any
                                                        // feedback.
                                                        @Override
                                                        public void onError(IRongCoreEnum.CoreErrorCode e) {
                                                        }
                                                    });
                                }
                                // The return value is false whether or not a snackbar was shown.
                                return false;
                            }
                        });
    }

    /**
     * 在当前前台页面上显示新消息提示
     *
     * @param message 准备处理的消息
     */
    private void preToNotify(final Message message) {
        // The field is copied to a local so the null check and the use see the same reference,
        // even if a lifecycle callback changes the field in between.
        final Activity activity = mTopForegroundActivity;
        if (activity == null) {
            return;
        }
        // The activity's root content view is passed as the anchor for the snackbar.
        showNewMessageTSnackbar(activity.findViewById(android.R.id.content), message);
    }

    /** 注册生命周期的监听 */
    private void registerActivityLifecycleCallback(Application application) {
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Only the step from no tracked activity marks entry into the foreground;
                        // switching between activities keeps the flag true.
                        if (mTopForegroundActivity == null) {
                            mIsInForeground = true;
                        }
                        // Every resume overwrites the field, so the newest resumed activity wins.
                        mTopForegroundActivity = activity;
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // The check is by identity, so stopping an older activity does nothing.
                        // Example: A resumes, B resumes, A stops, and B stays tracked while the
                        // flag stays true.
                        if (mTopForegroundActivity == activity) {
                            mIsInForeground = false;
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

    /**
     * Only PRIVATE and GROUP messages produce a snackbar; a null message or any other conversation
     * type does nothing.
     */
    public void showNewMessageTSnackbar(View view, Message message) {
        if (message != null) {
            final Conversation.ConversationType conversationType = message.getConversationType();

            if (conversationType == Conversation.ConversationType.PRIVATE) {
                // The summary comes from the conversation config, so the snackbar text matches
                // that configured summary of the content.
                final String finalContent =
                        RongConfigCenter.conversationConfig()
                                .getMessageSummary(view.getContext(), message.getContent())
                                .toString();

                // Private chats look up the other party by target id in the cache only; a cache
                // miss means no snackbar is shown for this message.
                StaffInfo staffInfo =
                        UserDataCacheManager.getInstance()
                                .getStaffInfoOnlyCache(message.getTargetId(), true);
                if (staffInfo != null) {
                    final String finalTitle = staffInfo.getName();
                    // submit() loads at 40dp by 40dp without a view target, so the drawable
                    // reaches the snackbar only through the listener callbacks below.
                    Glide.with(view.getContext())
                            .load(staffInfo.getPortraitUrl())
                            .error(io.rong.imkit.R.drawable.comm_default_portrait)
                            .addListener(
                                    new RequestListener<Drawable>() {
                                        // A failed portrait load shows the snackbar with the
                                        // error drawable.
                                        @Override
                                        public boolean onLoadFailed(
                                                GlideException e,
                                                Object model,
                                                Target<Drawable> target,
                                                boolean isFirstResource) {
                                            // Fetches the same default portrait used as the error
                                            // drawable so the failure case still has an icon.
                                            showTSnackBar(view, finalTitle, finalContent,
                                                    view.getContext().getDrawable(io.rong.imkit.R.drawable.comm_default_portrait),
                                                    conversationType, message.getTargetId());
                                            // Returning false leaves Glide's own failure handling
                                            // in place.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(
                                                Drawable resource,
                                                Object model,
                                                Target<Drawable> target,
                                                DataSource dataSource,
                                                boolean isFirstResource) {
                                            // The snackbar is shown from here or onLoadFailed, so
                                            // it waits for the portrait to load or fail.
                                            if (resource != null) {
                                                showTSnackBar(
                                                        view,
                                                        finalTitle,
                                                        finalContent,
                                                        resource,
                                                        conversationType,
                                                        message.getTargetId());
                                            }
                                            return false;
                                        }
                                    })
                            .submit(RongUtils.dip2px(40), RongUtils.dip2px(40));
                }
            } else if (conversationType == Conversation.ConversationType.GROUP) {
                // In groups the title is the group's name and the sender appears in the body. The
                // sender is looked up in the cache only, with the raw sender id as fallback.
                StaffInfo staffInfo =
                        UserDataCacheManager.getInstance()
                                .getStaffInfoOnlyCache(message.getSenderUserId(), false);
                final String userName =
                        staffInfo != null ? staffInfo.getName() : message.getSenderUserId();
                // Example: sender cached as "Alice" with a summary of "hi" gives "Alice:hi".
                final String content =
                        userName
                                + ":"
                                + RongConfigCenter.conversationConfig()
                                .getMessageSummary(view.getContext(), message.getContent())
                                .toString();
                // Group info arrives asynchronously on the UI thread; a null result means no
                // snackbar.
                UserDataCacheManager.getInstance()
                        .getGroupInfo(
                                message.getTargetId(),
                                new SimpleResultCallback<GroupInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(final GroupInfo groupInfo) {
                                        if (groupInfo != null) {
                                            final String title = groupInfo.getName();
                                            final String messageContent = content;
                                            Glide.with(view.getContext())
                                                    .load(groupInfo.getPortraitUrl())
                                                    .error(
                                                            io.rong.imkit.R.drawable
                                                                    .comm_default_group_portrait)
                                                    .addListener(
                                                            new RequestListener<Drawable>() {
                                                                @Override
                                                                public boolean onLoadFailed(
                                                                        GlideException e,
                                                                        Object model,
                                                                        Target<Drawable> target,
                                                                        boolean isFirstResource) {
                                                                    // Falls back to the default group portrait so a
                                                                    // failed load still shows the snackbar.
                                                                    showTSnackBar(view, title, messageContent,
                                                                            view.getContext().getDrawable(io.rong.imkit.R.drawable.comm_default_group_portrait),
                                                                            conversationType, message.getTargetId());
                                                                    return false;
                                                                }

                                                                @Override
                                                                public boolean onResourceReady(
                                                                        Drawable resource,
                                                                        Object model,
                                                                        Target<Drawable> target,
                                                                        DataSource dataSource,
                                                                        boolean isFirstResource) {
                                                                    // As in the private case, the snackbar appears once
                                                                    // the group portrait has loaded or failed.
                                                                    if (resource != null) {
                                                                        showTSnackBar(
                                                                                view,
                                                                                title,
                                                                                messageContent,
                                                                                resource,
                                                                                conversationType,
                                                                                message.getTargetId());
                                                                    }
                                                                    return false;
                                                                }
                                                            })
                                                    .submit(RongUtils.dip2px(40), RongUtils.dip2px(40));
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Builds and shows one snackbar whose text is the title and content on two lines, e.g. "Team
     * A\nAlice:hi".
     */
    private void showTSnackBar(
            final View view,
            final String title,
            final String content,
            Drawable iconDrawable,
            final Conversation.ConversationType conversationType,
            final String targetId) {
        // 使用 TSnackbar, 不自动消失, 由下方的 Handler 关闭
        final TSnackbar snackbar =
                TSnackbar.make(view, title + "\n" + content, -2);
        // The icon goes on the left with padding between it and the text.
        snackbar.setIconLeft(iconDrawable, 40);
        snackbar.setIconPadding(RongUtils.dip2px(10));
        // 设置 Snackbar 的背景颜色
        View snackbarView = snackbar.getView();
        // The colours are read through the application context, so they do not depend on the
        // anchor activity's theme.
        snackbarView.setBackgroundColor(
                BaseApplication.getContext().getColor(cn.rongcloud.common.R.color.white));
        // The elevation gives a shadow that separates the white bar from the page beneath.
        snackbarView.setElevation(8f);
        // 修改文本颜色为黑色
        TextView textView = snackbarView.findViewById(cn.rongcloud.common.R.id.snackbar_text);
        textView.setTextColor(
                BaseApplication.getContext()
                        .getColor(cn.rongcloud.common.R.color.qf_color_comm_black));
        // 显示 Snackbar
        snackbar.show();

        // Each snackbar gets its own main-thread timer. After 5000 ms it is dismissed only if
        // still shown, so one that is already gone is left alone.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (snackbar != null && snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                    }
                },
                5000);

        // A tap marks the more-window open before routing, so from then on incoming messages
        // produce no snackbars.
        snackbarView.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        isMoreWindowOpen = true;
                        // The top activity is read at click time, not when the snackbar was built.
                        RouteUtils.routeToMoreWindowConversationActivity(
                                mTopForegroundActivity,
                                conversationType,
                                targetId,
                                true,
                                0,
                                null);
                    }
                });
    }

    /**
     * Callers must pass false when the more-window closes, or snackbars stay suppressed.
     */
    public void setMoreWindowOpen(boolean moreWindowOpen) {
        isMoreWindowOpen = moreWindowOpen;
    }

    /**
     * Compared with TextUtils.equals against each message's target id in shouldNotify.
     */
    public void setCurrentConversationId(String currentConversationId) {
        this.currentConversationId = currentConversationId;
    }

    public Activity getTopForegroundActivity() {
        return mTopForegroundActivity;
    }

    /**
     * Example: foreground, more-window closed and an online message for "g1" while "p2" is open
     * returns true; the same message with offline=true returns false.
     */
    private boolean shouldNotify(Message message, int left, boolean hasPackage, boolean offline) {
        return mIsInForeground && !isMoreWindowOpen && !offline
                && !TextUtils.equals(currentConversationId, message.getTargetId());
    }
}
