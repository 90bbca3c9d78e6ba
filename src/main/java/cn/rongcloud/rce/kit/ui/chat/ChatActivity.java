/*
 * Runs one chat conversation screen. It reads the target id, conversation type, user type, title
 * and draft from the launching intent, then sets up the title bar, the mask overlay and the input
 * box of the embedded chat fragment according to whether the chat is private, group or
 * public-service. The work is split across stages: hasAppBarLayout fills the fields from the
 * intent, onCreateActionBar builds the title bar and view model, and initChat runs 500 ms after
 * createApp to find the fragments and start the server lookups. Group mute, dismissal and
 * membership changes arrive as EventBus events and server callbacks, and they update the UI
 * through showMaskView, clearEditText and updateRightOptions. A trust VPN manager exists only when
 * a permission is held; once it connects, it replays a stored app request or reloads the web tab.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.bean.EntrancePendantsItemBean;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.chat.publicService.PublicServiceMergeActivity;
import cn.rongcloud.rce.kit.ui.rtc.OnlineMeetingSelectMultiContactInGroupActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.OptionMenuPersonalStatus;
import cn.rongcloud.widget.PromptDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;
import com.brivario.microapplication.sdk.web.OnWebViewControlListener;
import com.brivario.microapplication.sdk.web.RceBridgeWebFragment;
import com.brivario.microapplication.sdk.web.TrustAuthManager;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.ScheduleOrderInfo;
import com.brivario.schedule.meeting.OffLineMeetingInfo;
import com.brivario.schedule.schedule.ScheduleDetailActivity;
import com.brivario.schedule.utils.MeetingOrderInfoUtils;
import com.brivario.teamslib.config.CommonExtendDataUtil;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamsui.kit.NewChatAvatarTitleBar;
import com.brivario.vpn.VpnViewModel;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.conversation.ConversationViewModel;
import io.rong.imkit.conversation.extension.component.inputpanel.InputPanel;
import io.rong.imkit.conversation.extension.component.moreaction.OnMoreActionStateListener;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.feature.mention.IMentionedInputListener;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppRobotInfo;
import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupNoticeInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.LoginStatus;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.PresenceInfo;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.TypingInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.notification.MoreWindowManager;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.PersonalStatusTask;
import io.rong.imkit.rcelib.PresenceTask;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.IAM;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class ChatActivity extends BaseActivity implements NoDoubleClickListener, UserDataCacheManager.UserDataObserver, OnWebViewControlListener, TrustAuthManager.TrustAuthCallback {
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Taken from ConversationTotalFragment in initChat and null before that, which is why nearly
     * every method checks it for null before use.
     */
    private ChatFragment chatFragment;
    private View actionBarView;
    private FrameLayout chatContainer;
    private TextView maskView;
    private EditText editText;
    private NewChatAvatarTitleBar chatAvatarTitleBar;
    /**
     * Starts as the intent title and is later replaced by the server staff name, the
     * public-service name or a name returned from the detail screen.
     */
    private String title;
    /**
     * The draft text from the intent; initChat writes it into the input box once the box exists.
     */
    private String draft;
    /**
     * Starts true, so a group shows its full options until a membership lookup or a dismissal sets
     * it false; onHiddenMoreActionLayout reads it to pick the mask.
     */
    private boolean isInGroup = true;
    /**
     * Exposed through isGroupMute; set by configGroupInfo and by the mute event handler.
     */
    private boolean groupMute;
    private String targetId;
    /**
     * The raw conversation type string from the intent; when it is empty, initChat stops before
     * any fragment setup.
     */
    private String mType;
    private Conversation.ConversationType conversationType;
    private static final int REQUEST_CODE_GROUP_NOTICE_DISSMISS = 111;
    private HashMap<String, LoginStatus> loginStatusCache;
    private ConversationTotalFragment conversationTotalFragment;
    private boolean isStartFinger;
    /**
     * A byte limit, not a character limit: inputFilter measures text in GB18030, where an ASCII
     * character takes one byte and a common Chinese character takes two.
     */
    private final int MAX_INPUT_LENGTH = 25000;
    private final String GB18030 = "GB18030";
    private String from;
    /**
     * Kept between presence callbacks, so a callback that matches neither rule shows the previous
     * status again.
     */
    private String finalLoginStatus = "";
    private Runnable reSubscribe;
    private EntrancePendantBean mEntrancePendantBean;
    /**
     * Set as a side effect of isChatPrivateOrGroup and read by other components through
     * isIntelligenceRobot().
     */
    private boolean isIntelligenceRobot = false;
    private boolean haveT5tPermission = false;
    private boolean isAddT5tTab = false;
    private boolean isHaveDraft;
    private ConversationViewModel conversationViewModel;
    private boolean mSlideBackRegistered = false;
    private StaffInfo mStaffInfo;
    /**
     * Holds the action bar color until initStatusBarStyle chooses one. The same value is reused
     * for the action bar root and the chat container background.
     */
    private int bgColorId = R.color.color_actionbar_bg;

    /**
     * Caps what the input box can hold at MAX_INPUT_LENGTH GB18030 bytes. Because it is installed
     * before the draft is set, it also applies to the draft. A restored draft longer than the
     * limit is replaced by nothing at all.
     */
    InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            byte[] destLength;
            byte[] sourceLength;
            try {
                // Joins the text before dstart with the text after dend, so the characters being
                // replaced are not counted twice.
                destLength = (dest.subSequence(0, dstart).toString()
                        + dest.subSequence(dend, dest.length()).toString()).getBytes(GB18030);
                sourceLength = source.subSequence(start, end).toString().getBytes(GB18030);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the charset cannot be found, every insertion becomes empty and the box
                // accepts no input.
                return "";
            }
            // The current text outside the range being replaced is counted and added to the
            // inserted text. An insertion that would go over the limit is dropped entirely
            // rather than cut short. For example, with 24990 bytes present, pasting 6 Chinese
            // characters (12 bytes) inserts nothing.
            if (destLength.length + sourceLength.length > MAX_INPUT_LENGTH) {
                return "";
            }
            // Returning source keeps the insertion exactly as typed.
            return source;
        }
    };
    /**
     * The fields from t5tId through t5tText are filled from intent extras in initChat and passed
     * on to setT5tReferenceTextMsg; the two int extras default to 0 when absent.
     */
    private int t5tId;
    private String t5tObjName;
    private String t5tType;
    private int t5tDisplayIndex;
    private String t5tSubItemId;
    private String t5tReportId;
    private String t5tText;
    /**
     * The fields from requestUrl through requestMessageUID are stored from a SnowTrustEvent and
     * replayed by onVpnConnected once the trust VPN is up; a failed replay sets them back to null.
     */
    private String requestUrl;
    private String requestMethod;
    private Map<String, String> requestParams;
    private String requestMessageUID;
    /**
     * Null when the user lacks the "g:nss" permission, and reset to null in onDestroy;
     * startConnectTrustVpn shows a toast instead of connecting while it is null.
     */
    private TrustAuthManager trustAuthManager;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.rce_activity_chat);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initChat();
                    initVpnViewModel();
                }
            }, 500);

        }
    }

    @Override
    protected void initStatusBarStyle() {
        // Reads isChatPrivateOrGroup, which hasAppBarLayout computes. Group chats, the file
        // transfer robot, non-robot users and intelligence robots get the action bar color; other
        // conversations get the second color.
        bgColorId = isChatPrivateOrGroup ? R.color.color_actionbar_bg : R.color.rce_qr_color_f2f2f7;
        ImmersionBar.with(this)
                .statusBarColor(bgColorId)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(findViewById(R.id.lly_actionbar))
                .init();
    }

    private boolean isChatPrivateOrGroup;
    private AppRobotInfo appRobotInfo;

    /**
     * Decides whether the chat-style background is used. A non-null, non-robot user type returns
     * true at once. A robot returns true only when its robot info says showLoading and the chat is
     * private; this also sets isIntelligenceRobot. Every other case, including a null user type,
     * falls through to the group or file-transfer-robot check. For example, a robot with targetId
     * "worknotice" skips the robot lookup entirely. The method also stores appRobotInfo, which
     * controlShowRongExtentionAndQuickEntrance reuses.
     */
    private boolean isChatPrivateOrGroup(UserType curUserType, Conversation.ConversationType curConversationType, String targetId, StaffInfo mStaffInfo) {
        if (curUserType != null) {
            if (UserType.ROBOT == curUserType) {
                if (mStaffInfo != null && !TextUtils.equals("worknotice", targetId)) {
                    appRobotInfo = UserTask.getInstance().getAppRobotInfo(mStaffInfo);
                    if (appRobotInfo != null) {
                        isIntelligenceRobot = isIntelligenceAssistant(curUserType, curConversationType, appRobotInfo.isShowLoading());
                        if (isIntelligenceRobot) {
                            return true;
                        }
                    }
                }
            } else {
                return true;
            }
        }
        return curConversationType == Conversation.ConversationType.GROUP || TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId());

    }

    /**
     * Creates the trust manager only with the "g:nss" permission and registers this activity as
     * its callback, so the onVpn* and permission callbacks below run here.
     */
    private void initVpnViewModel() {
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            trustAuthManager = new TrustAuthManager(this, this, TAG);
            trustAuthManager.setCallback(this);
        } else {
            trustAuthManager = null;
        }
    }

    /**
     * Selects tab 1 of the total fragment only when the intent's T5T_FROM extra equals T5T_TAB;
     * from is read in initChat, which calls this method last.
     */
    private void setCurrentSelectT5TTab() {
        if (TextUtils.equals(from, CommonConstant.ConversationConst.T5T_TAB)) {
            if (conversationTotalFragment != null) {
                conversationTotalFragment.selectCurrentSelectT5TTab(1);
            }
        }
    }

    /**
     * Inflates the chat title bar and routes its more, RTC, cancel and back buttons to
     * onNoDoubleClick. The user-data observer registered here is removed in onDestroy. The
     * background uses whatever bgColorId holds at this point.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_chat);
        ConstraintLayout rootConstraintLayout = actionBarView.findViewById(R.id.chat_actionbar_root);
        rootConstraintLayout.setBackgroundColor(getResources().getColor(bgColorId));
        chatAvatarTitleBar = actionBarView.findViewById(R.id.titlebar_chat);
        chatAvatarTitleBar.setOptionMoreClickListener(this);
        chatAvatarTitleBar.setOptionRtcClickListener(this);
        chatAvatarTitleBar.setOptionCancelClickListener(this);
        chatAvatarTitleBar.setOptionBackClickListener(this);
        UserDataCacheManager.getInstance().addUserDataObserver(this);

        initViewModel();
    }

    /**
     * The observer reacts only to typing info for this exact conversation type and target, so
     * typing in other chats does not change this title bar.
     */
    @Override
    public void initViewModel() {
        conversationViewModel = new ViewModelProvider(this).get(ConversationViewModel.class);
        conversationViewModel.getTypingStatusInfo().observe(this, new Observer<TypingInfo>() {

            @Override
            public void onChanged(TypingInfo typingInfo) {
                if (typingInfo != null && typingInfo.conversationType == conversationType && TextUtils.equals(targetId, typingInfo.targetId)) {
                    if (typingInfo.typingList != null) {
                        // Only the last entry in typingList decides the subtitle: text shows the
                        // typing string, voice shows the speaking string, and any other type
                        // restores the title.
                        TypingInfo.TypingUserInfo info = typingInfo.typingList.get(typingInfo.typingList.size() - 1);
                        if (info.type == TypingInfo.TypingUserInfo.Type.text) {
                            chatAvatarTitleBar.updateUserInputTyping(R.string.rc_conversation_remote_side_is_typing);
                        } else if (info.type == TypingInfo.TypingUserInfo.Type.voice) {
                            chatAvatarTitleBar.updateUserInputTyping(R.string.rc_conversation_remote_side_speaking);
                        } else {
                            chatAvatarTitleBar.updateUserInputTyping(title);
                        }
                    } else {
                        // A null typing list means nobody is typing, so the plain title comes
                        // back.
                        chatAvatarTitleBar.updateUserInputTyping(title);
                    }
                }
            }
        });
    }

    /**
     * Registering here, not in createApp, ties event delivery to the delayed setup; onDestroy
     * unregisters.
     */
    private void initChat() {
        EventBus.getDefault().register(this);
        chatContainer = findViewById(R.id.fl_chat_container);
        chatContainer.setBackgroundColor(getResources().getColor(bgColorId));

        maskView = findViewById(R.id.maskView);

        // With no conversation type string the method returns at once. The fragment lookup and
        // input box setup are then skipped, so chatFragment and editText stay null and the
        // null-guarded methods do nothing.
        if (getIntent() != null) {
            if (TextUtils.isEmpty(mType)) {
                return;
            }
            from = getIntent().getStringExtra(CommonConstant.ConversationConst.T5T_FROM);
            Log.d(TAG, "initChat: from:" + from);
            // Publishes this target as the current conversation to the shared cache and to
            // MoreWindowManager.
            CommonCacheUtil.getInstance().cacheCurrentTarget(targetId);
            mStaffInfo = getIntent().getParcelableExtra(CommonConstant.ConversationConst.USER_STAFF_INFO);
            Log.d(TAG, "initChat:mStaffInfo: " + GsonUtil.getInstance().objToJson(mStaffInfo));
            MoreWindowManager.getInstance().setCurrentConversationId(targetId);
            if (TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                RadarUtils.getInstance().onMessageEvent("click_open_chat", "private", "文件小助手");
            }
            // Wear pendants are fetched only for private chats with a known target.
            if (conversationType == Conversation.ConversationType.PRIVATE && !TextUtils.isEmpty(targetId)) {
                requestWearPendantsData(targetId);
            }
            t5tText = getIntent().getStringExtra(CommonConstant.ConversationConst.T5T_TEXT);
            t5tObjName = getIntent().getStringExtra(CommonConstant.ConversationConst.OBJ_NAME);
            t5tType = getIntent().getStringExtra(CommonConstant.ConversationConst.T5T_TYPE);
            t5tReportId = getIntent().getStringExtra(CommonConstant.ConversationConst.T5T_REPORTID);
            t5tSubItemId = getIntent().getStringExtra(CommonConstant.ConversationConst.T5T_SUBITEMID);
            t5tDisplayIndex = getIntent().getIntExtra(CommonConstant.ConversationConst.T5T_DISPLAYINDEX, 0);
            t5tId = getIntent().getIntExtra(CommonConstant.ConversationConst.T5T_ID, 0);

        }
        updateTitle();
        loginStatusCache = new HashMap<>();
        // Finds the ConversationTotalFragment among the fragments the layout added and takes the
        // chat fragment from it. If none is present, chatFragment stays null and the input setup
        // below is skipped.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof ConversationTotalFragment) {
                conversationTotalFragment = (ConversationTotalFragment) fragment;
                chatFragment = conversationTotalFragment.getChatFragment();
                // For a null or robot user type, hideView gets VISIBLE only in group chats. For
                // any other user type, the fragment is told the type and always gets VISIBLE.
                if (userType == null || UserType.ROBOT == userType) {
                    if (conversationType == Conversation.ConversationType.GROUP) {
                        conversationTotalFragment.hideView(View.VISIBLE, isChatPrivateOrGroup);

                    } else {
                        conversationTotalFragment.hideView(View.GONE, isChatPrivateOrGroup);
                    }
                } else {
                    chatFragment.setUserType(userType);
                    conversationTotalFragment.hideView(View.VISIBLE, isChatPrivateOrGroup);
                }
                // While the multi-select action layout is open, the title bar shows only the
                // cancel button and the mask is hidden. On close, the mask and options are rebuilt
                // because opening the layout removed them.
                chatFragment.setMoreActionStateListener(new OnMoreActionStateListener() {
                    @Override
                    public void onShownMoreActionLayout() {
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.CANCEL);
                        showMaskView(-1, View.GONE);
                    }

                    @Override
                    public void onHiddenMoreActionLayout() {
                        if (Conversation.ConversationType.GROUP == conversationType) {
                            chatAvatarTitleBar.updateRightOptions();
                            if (isInGroup) {
                                chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE, NewChatAvatarTitleBar.RightOption.RTC);
                                showMaskView(-1, View.GONE);
                                // Uses a fresh group lookup, but checks only the group-wide mute
                                // flag, not the member lists that shouldShowMaskView uses. Mute is
                                // checked before dismissal, so a group that is both muted and
                                // dismissed shows the mute mask here.
                                GroupTask.getInstance().getGroupInfoById(targetId, true, true, new SimpleResultCallback<GroupInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                        GroupMuteStatus groupMuteStatus = groupInfo.getGroupMuteStatus();
                                        GroupStatus groupStatus = groupInfo.getGroupStatus();
                                        if (GroupMuteStatus.MUTE_ON.getValue() == groupMuteStatus.getValue()) {
                                            Log.d(TAG, "禁言onEventMainThread: getGroupInfoById");
                                            chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                                            showMaskView(R.string.rce_group_mutting, View.VISIBLE);
                                            clearEditText();
                                        } else if (groupStatus == GroupStatus.DISMISS) {
                                            chatAvatarTitleBar.updateRightOptions();
                                            showMaskView(R.string.rce_group_over_mutting, View.VISIBLE);
                                        } else {
                                            showMaskView(-1, View.GONE);
                                        }
                                    }
                                });
                            } else {
                                showMaskView(R.string.rce_group_exit_mutting, View.VISIBLE);
                            }
                        } else if (conversationType == Conversation.ConversationType.PRIVATE) {
                            chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                        }
                    }
                });
            }
        }
        switch (conversationType) {
            case PRIVATE:
                // Non-robot private chats load the personal status bar; robot chats only report a
                // robot-app analytics event.
                chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                if (userType != UserType.ROBOT) {
                    setPersonalStatusBar();
                } else {
                    RadarUtils.getInstance().onRobotAppEvent(targetId);
                }
                // Falls back to the staff cache when the intent carried no staff info, so the
                // avatar and robot checks below have data.
                if (mStaffInfo == null) {
                    mStaffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(targetId, true);
                }
                controlShowRongExtentionAndQuickEntrance();
                // The server staff info replaces the title, the shared target-account fields, the
                // IAM grant and the user cache. A deleted user gets a mask and no title click, and
                // only a user who is not deleted gets the title click to the detail page.
                UserTask.getInstance().getStaffInfoFromServer(targetId, new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        ChatActivity.this.staffInfo = staffInfo;
                        setTargetUserAccount(ChatActivity.this.staffInfo);
                        IAM.granted(targetId, ChatActivity.this.staffInfo.isExecutive());
                        title = ChatActivity.this.staffInfo.getName();
                        refreshUserInfoCache(ChatActivity.this.staffInfo);
                        if (ChatActivity.this.staffInfo.isDeleted()) {
                            showMaskView(R.string.rce_private_delete_userinfo, View.VISIBLE);
                            chatAvatarTitleBar.updateDeleteUserStatus(true);
                        } else {
                            chatAvatarTitleBar.updateDeleteUserStatus(false);
                            setGotoUserDetails(targetId);
                        }
                    }
                });
                break;
            case GROUP:
                // Cached group info is applied first without a member check, so the bar fills at
                // once. The server copy is then applied with isGetMember true, which starts the
                // membership check. A server failure is ignored and the cached state stays.
                chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.RTC, NewChatAvatarTitleBar.RightOption.MORE);
                GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfo(targetId);
                if (groupInfo != null) {
                    configGroupInfo(groupInfo, false);
                }
                GroupTask.getInstance().getGroupInfoByIdFromServer(targetId, true, true, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        if (groupInfo != null) {
                            configGroupInfo(groupInfo, true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {

                    }
                });

                // Pairs the server notice with the locally stored "GroupNotice" notification
                // record, and passes them only while the chat fragment is attached.
                GroupTask.getInstance().getGroupNotice(targetId, new SimpleResultCallback<GroupNoticeInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupNoticeInfo groupNoticeInfo) {
                        AppNotificationTask appNotificationTask = AppNotificationTask.getInstance();
                        AppNotificationInfo appNotificationInfo = appNotificationTask.getAppNotificationInfoFromDB(targetId, "GroupNotice");
                        if (chatFragment != null && chatFragment.isAdded()) {
                            chatFragment.setGroupNotice(appNotificationInfo, groupNoticeInfo);
                        }
                    }
                });

                break;
            // Public-service chats have no right-side options, and the avatar is set only when the
            // service has a non-empty icon.
            case APP_PUBLIC_SERVICE:
            case PUBLIC_SERVICE:
                chatAvatarTitleBar.updateRightOptions();
                //公众号
                PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceAppInfo>() {
                    @Override
                    public void onSuccessOnUiThread(PublicServiceAppInfo publicServiceAppInfo) {
                        if (publicServiceAppInfo != null && !TextUtils.isEmpty(publicServiceAppInfo.getIcon())) {
                            chatAvatarTitleBar.setUserInfo(publicServiceAppInfo.getName(), "", Uri.parse(publicServiceAppInfo.getIcon()));
                        }
                    }
                });
                break;
            default:
                // Unknown conversation types also get no right-side options and are logged as an
                // error.
                chatAvatarTitleBar.updateRightOptions();
                SLog.e("Teams-Log", TAG, "conversation type error");
                break;
        }

        Log.d("1213", "输入框 initChat chatFragment != null=" + (chatFragment != null));
        if (chatFragment != null) {
            InputPanel inputPanel = chatFragment.getInputPanel();
            if (inputPanel != null) {
                editText = inputPanel.getEditText();

                Log.d("1213", "输入框 initChat editText != null=" + (editText != null) + ", draft=" + draft);
                if (editText != null) {
                    // The filter is installed before the draft is written, so setText passes the
                    // draft through the byte limit as well.
                    editText.setFilters(new InputFilter[]{inputFilter});
                    if (!TextUtils.isEmpty(draft)) {
                        // The flag is set before setText, but the watcher is added after it, so
                        // restoring the draft does not fire it. The first user edit then calls
                        // editTextChangeUpdateUi once and clears the flag.
                        isHaveDraft = true;
                        editText.setText(draft);
                        editText.setSelection(draft.length());
                        editText.requestFocus();
                        Log.d(TAG, "输入框initChat: ");
                    }
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            Log.d(TAG, "输入框afterTextChanged3455: ");
                            if (isHaveDraft) {
                                isHaveDraft = false;
                                inputPanel.editTextChangeUpdateUi();
                            }
                        }
                    });
                    editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // diff is the old height and h1 is the change in height. For example,
                            // an old height of 100 and a new height of 140 give h1 = 40. On the
                            // first layout the old height is 0, so nothing is passed.
                            int diff = oldBottom - oldTop;
                            if (diff != 0) {
                                //navigation bar show or hide height: h
                                int h1 = bottom - top - diff;
                                if (h1 != 0) {
                                    if (chatFragment != null) {
                                        chatFragment.setMaskViewLayoutParams(h1);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
        // The reference text is set only when the type equals T5T_TYPE_NAME and text exists. It
        // uses title as it is at this moment, which may still be the intent title because the
        // server staff name arrives later.
        if (TextUtils.equals(t5tType, CommonConstant.ConversationConst.T5T_TYPE_NAME) && !TextUtils.isEmpty(t5tText)) {
            if (conversationTotalFragment != null) {
                conversationTotalFragment.setT5tReferenceTextMsg(t5tText, title, t5tType, t5tReportId, t5tSubItemId, t5tDisplayIndex, t5tId, t5tObjName, targetId);
            }
        }
        setCurrentSelectT5TTab();

    }


    /**
     * Sets the avatar from mStaffInfo and does nothing else when mStaffInfo is null. For
     * "worknotice" the input board is hidden. Otherwise the robot info, either cached by
     * isChatPrivateOrGroup or looked up here, sets the fragment's loading flag and decides the
     * chat box. The fragment-attached check is done here, so the callee does not repeat it.
     */
    private void controlShowRongExtentionAndQuickEntrance() {
        if (mStaffInfo != null) {
            chatAvatarTitleBar.setUserInfo(mStaffInfo.getName(), "", !TextUtils.isEmpty(mStaffInfo.getPortraitUrl()) ? Uri.parse(mStaffInfo.getPortraitUrl()) : null);
            if (TextUtils.equals("worknotice", targetId)) {
                if (chatFragment != null && chatFragment.isAdded() && chatFragment.getRongExtension() != null) {
                    chatFragment.getRongExtension().hideInputBoard();
                }
            } else {
                if (appRobotInfo == null) {
                    appRobotInfo = UserTask.getInstance().getAppRobotInfo(mStaffInfo);
                }
                if (appRobotInfo != null) {
                    boolean showChatBox = appRobotInfo.isShowChatBox();
                    boolean showLoading = appRobotInfo.isShowLoading();
                    if (chatFragment != null && chatFragment.isAdded()) {
                        chatFragment.setShowLoading(showLoading);
                        showChatBoxAndQuickEntrance(showChatBox, appRobotInfo);
                    }
                }
            }
        }
    }

    /**
     * When the chat box is shown, prompt words become quick entrances and the supported message
     * types are set, but only for a robot user type. A missing or empty type list is replaced by a
     * list holding only "RC:TxtMsg". When the chat box is off, the input board is hidden.
     */
    private void showChatBoxAndQuickEntrance(boolean showChatBox, AppRobotInfo robotInfo) {
        if (showChatBox) {
            List promptWords = robotInfo.getPromptWords();
            Log.d(TAG, "快捷入口showChatBoxAndQuickEntrance: " + GsonUtil.getInstance().objToJson(promptWords));
            List<String> messageTypes = robotInfo.getMessageTypes();
            if (userType != null && UserType.ROBOT == userType) {
                if (promptWords != null && !promptWords.isEmpty()) {
                    chatFragment.addQuickEntrance(promptWords);
                }
                if (messageTypes != null && !messageTypes.isEmpty()) {
                    chatFragment.setSupportMessageTypes(messageTypes);
                } else {
                    messageTypes = new ArrayList<>();
                    messageTypes.add("RC:TxtMsg");
                    chatFragment.setSupportMessageTypes(messageTypes);
                }
            }
        } else {
            if (chatFragment.getRongExtension() != null) {
                Log.d(TAG, "mRongExtension showChatBoxAndQuickEntrance: 隐藏");
                chatFragment.getRongExtension().hideInputBoard();
            }
        }
    }

    /**
     * Applies one GroupInfo to the screen. It is called with cached data, with server data and
     * from GroupInfoUpdateEvent. The mute mask is decided first and the dismissal check runs after
     * it, so a dismissed group ends up with the dismissal mask and no right-side options even when
     * it is also muted.
     */
    private void configGroupInfo(GroupInfo groupInfo, boolean isGetMember) {
        if (groupInfo != null) {
            this.curGroupInfo = groupInfo;
            String avatarUrl = groupInfo.getPortraitUrl();
            chatAvatarTitleBar.setUserInfo(groupInfo.getName(), "", Uri.parse(avatarUrl));
            setTargetUserAccount(groupInfo);
            String groupName = groupInfo.getName();
            // For example, a member count of 12 gives "(12)"; it is appended to the title only for
            // CUSTOM groups that shouldGroupFilter does not exclude.
            String groupCnt = "(" + groupInfo.getMemberCnt() + ")";
            // Falls back to the activity title when the group has no name.
            final String title = TextUtils.isEmpty(groupName) ? ChatActivity.this.title : groupName;
            chatAvatarTitleBar.setTvTitleText(title);
            if (shouldShowMaskView(groupInfo)) {
                chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                collapseExtension();
                showMaskView(R.string.rce_group_mutting, View.VISIBLE);
                clearEditText();
                groupMute = true;
            } else {
                showMaskView(-1, View.GONE);
            }
            // ALL and COMPANY groups show the company full name from the local DB, or its short
            // name if the full name is empty. DEPARTMENT groups first fetch the department's chief
            // path and use the company of its first entry.
            if (groupInfo.getType().equals(GroupType.ALL) || groupInfo.getType().equals(GroupType.COMPANY)) {
                CompanyTask companyTask = CompanyTask.getInstance();
                CompanyInfo infoFromDb = companyTask.getCompanyInfoFromDb(groupInfo.getOrganizationId());
                if (infoFromDb != null && !TextUtils.isEmpty(infoFromDb.getFullName())) {
                    chatAvatarTitleBar.setTvDescText(infoFromDb.getFullName());
                } else if (infoFromDb != null && !TextUtils.isEmpty(infoFromDb.getName())) {
                    chatAvatarTitleBar.setTvDescText(infoFromDb.getName());
                }
            } else if (groupInfo.getType() == GroupType.DEPARTMENT) {
                OrganizationTask.getInstance().getOrganizationChiefPath(groupInfo.getDepartId(), OrganizationType.DEPARTMENT, new SimpleResultCallback<List<OrganizationPathInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<OrganizationPathInfo> organizationPaths) {
                        if (organizationPaths != null && organizationPaths.size() > 0) {
                            OrganizationPathInfo organizationPathInfo = organizationPaths.get(0);
                            CompanyTask companyTask = CompanyTask.getInstance();
                            CompanyInfo infoFromDb = companyTask.getCompanyInfoFromDb(organizationPathInfo.getId());
                            if (infoFromDb != null) {
                                if (!TextUtils.isEmpty(infoFromDb.getFullName())) {
                                    chatAvatarTitleBar.setTvDescText(infoFromDb.getFullName());
                                } else if (!TextUtils.isEmpty(infoFromDb.getName())) {
                                    chatAvatarTitleBar.setTvDescText(infoFromDb.getName());
                                }
                            }
                        }
                    }
                });
            } else if (groupInfo.getType().equals(GroupType.CUSTOM)) {
                boolean groupFiltered = CommonExtendDataUtil.getInstance().shouldGroupFilter(groupInfo.getId());
                if (!groupFiltered) {
                    chatAvatarTitleBar.setTvTitleTextSuffix(groupCnt);
                }
            }
            // Dismissal also sets isInGroup false, so closing the action layout afterwards shows
            // the exit mask instead of the normal options.
            if (groupInfo.getGroupStatus() == GroupStatus.DISMISS) {
                SLog.d("Teams-Log", TAG, "groupStatus dismiss");
                chatAvatarTitleBar.updateRightOptions();
                isInGroup = false;
                clearEditText();
                showMaskView(R.string.rce_group_over_mutting, View.VISIBLE);
            } else if (groupInfo.getGroupStatus() == GroupStatus.NORMAL) {
                SLog.d("Teams-Log", TAG, "groupStatus normal");
            }

            // The membership check runs only for server-fresh data. GROUP_MEMBER_NOT_FOUND is
            // taken to mean the user has left. Any other error falls back to a second
            // isMemberInGroup query before deciding.
            if (isGetMember) {
                GroupTask.getInstance().getGroupMemberFromServer(targetId, IMTask.IMLibApi.getCurrentUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupSingleMemberInfo groupSingleMemberInfo) {
                        SLog.d("Teams-Log", TAG, "getGroupMemberFromServer: onSuccessOnUiThread: isInGroup: true");
                        isInGroup = true;
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        if (errorCode == RceErrorCode.GROUP_MEMBER_NOT_FOUND) {
                            SLog.d("Teams-Log", TAG, "getGroupMemberFromServer: GROUP_MEMBER_NOT_FOUND: isInGroup: false");
                            isInGroup = false;
                            chatAvatarTitleBar.updateRightOptions();
                            showMaskView(R.string.rce_group_exit_mutting, View.VISIBLE);
                            clearEditText();
                        } else {
                            GroupTask.getInstance().isMemberInGroup(targetId, IMTask.IMLibApi.getCurrentUserId(), new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    SLog.d("Teams-Log", TAG, "isMemberInGroup true");
                                    isInGroup = true;

                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    SLog.d("Teams-Log", TAG, "isMemberInGroup false");
                                    isInGroup = false;
                                    chatAvatarTitleBar.updateRightOptions();
                                    showMaskView(R.string.rce_group_exit_mutting, View.VISIBLE);
                                    clearEditText();
                                }
                            });
                        }
                    }
                });
            }

        }


    }

    private void collapseExtension() {
        if (chatFragment != null && chatFragment.getRongExtension() != null) {
            chatFragment.getRongExtension().collapseExtension();
        }
    }

    /**
     * The status bar and its drop-down menu are set only when the server returns a status whose id
     * is not 1. Tapping it vibrates and opens the menu, unless the target is the current user.
     */
    private void setPersonalStatusBar() {
        PersonalStatusTask.getInstance().getPersonalStatusFromServer(targetId, new SimpleResultCallback<PersonalStatusModel>() {
            @Override
            public void onSuccessOnUiThread(PersonalStatusModel personalStatusModel) {
                if (personalStatusModel != null && personalStatusModel.getId() != 1) {
                    chatAvatarTitleBar.updateUserStatus(personalStatusModel);

                    chatAvatarTitleBar.setOnStatusBarClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            if (!TextUtils.equals(targetId, CacheTask.getInstance().getUserId())) {// 不是自己
                                SystemUtil.startVibrate(ChatActivity.this);
                                new OptionMenuPersonalStatus(ChatActivity.this, personalStatusModel)
                                        .showAsDropDown(chatAvatarTitleBar.getTvUserStatus(), -10, -10);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * An empty title leads public-service chats to fetch the service name asynchronously and all
     * other chats to show a blank title. Each path sends a "click_open_chat" analytics event with
     * the conversation type name and the title it used.
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(title)) {
            if (Conversation.ConversationType.PUBLIC_SERVICE.equals(conversationType) || Conversation.ConversationType.APP_PUBLIC_SERVICE.equals(conversationType)) {
                //公众号
                PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceAppInfo>() {
                    @Override
                    public void onSuccessOnUiThread(PublicServiceAppInfo publicServiceAppInfo) {
                        if (publicServiceAppInfo != null) {
                            String name = publicServiceAppInfo.getName();
                            if (TextUtils.isEmpty(name)) {
                                name = "";
                            }
                            ChatActivity.this.title = name;
                            chatAvatarTitleBar.setTvTitleText(name);
                            RadarUtils.getInstance().onMessageEvent("click_open_chat", "public_service", name);
                        }
                    }
                });
            } else {
                chatAvatarTitleBar.setTvTitleText("");
                if (conversationType != null) {
                    RadarUtils.getInstance().onMessageEvent("click_open_chat", conversationType.getName(), "");
                }
            }
        } else {
            chatAvatarTitleBar.setTvTitleText(title);
            if (conversationType != null) {
                RadarUtils.getInstance().onMessageEvent("click_open_chat", conversationType.getName(), title);
            }
        }
    }

    /**
     * Finds the current user's member mute status, defaulting to NORMAL; if the id appears more
     * than once, the last match wins. The group manager is never masked. For example, group mute
     * on with a whitelisted user gives false, and group mute off with a blacklisted user gives
     * true.
     */
    private boolean shouldShowMaskView(GroupInfo groupInfo) {
        GroupMuteStatus groupStatus = groupInfo.getGroupMuteStatus();
        List<GroupMemberInfo> members = groupInfo.getMembers();
        GroupMemberMuteStatus userGroupStatus = GroupMemberMuteStatus.NORMAL;
        String currentUserId = IMTask.IMKitApi.getCurrentUserId();
        if (members != null) {

            for (GroupMemberInfo groupMemberInfo : members) {
                if (currentUserId.equals(groupMemberInfo.getMemberId())) {
                    userGroupStatus = groupMemberInfo.getMemberMuteStatus();
                }
            }
        }
        if (groupInfo.getManagerId().equals(currentUserId)) {
            return false;
        } else {
            //群禁言 用户不存在白名单，用户处于黑名单
            return (groupStatus == GroupMuteStatus.MUTE_ON && userGroupStatus != GroupMemberMuteStatus.MUTE_WHITELIST) || userGroupStatus == GroupMemberMuteStatus.MUTE_BLACKLIST;
        }
    }

    /**
     * An id of -1 together with GONE is the convention used throughout for hiding the mask. Calls
     * before the chat fragment exists are dropped.
     */
    private void showMaskView(int id, int visibility) {
        if (chatFragment != null) {
            chatFragment.showMaskView(id, visibility);
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        // The detail screen is started with request code 21, whose result onActivityResult uses to
        // rename the chat or to close it after a group dismissal.
        if (v.getId() == R.id.ibtn_more) {
            Intent intent = getChatDetailIntent();

            if (conversationType != null) {
                intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, conversationType.getValue());
            }
            intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
            intent.putExtra(CommonConstant.ContactConst.NAME, title);
            startActivityForResult(intent, 21, ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
        } else if (v.getId() == R.id.ibtn_back) {
            // An active location share blocks leaving; its quit dialog is shown instead. Otherwise
            // the recent-emoji cache is saved on a worker thread before the activity finishes.
            if (chatFragment != null && chatFragment.isLocationSharing()) {
                chatFragment.showQuitLocationSharingDialog(this);
                return;
            }
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    AndroidTextEmotionController.updateCacheRecentlyEmoji(ChatActivity.this);
                }
            });
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        } else if (v.getId() == R.id.ibtn_actionbar_cancel) {
            if (chatFragment != null) {
                chatFragment.quitEditMode();
            }
        } else if (v.getId() == R.id.ibtn_rtc) {
            String[] perms = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
            // The meeting picker opens only when both permissions are granted and the chat is a
            // group.
            PermissionUtils.permission(perms).callback(new PermissionUtils.FullCallback() {
                @Override
                public void onGranted(List<String> granted) {
                    if (granted.size() == perms.length) {
                        //进入rtc
                        if (conversationType == Conversation.ConversationType.GROUP) {
                            //发起视频会议
                            OnlineMeetingSelectMultiContactInGroupActivity.startActivity(ChatActivity.this, targetId);
                        }
                    }
                }

                @Override
                public void onDenied(List<String> deniedForever, List<String> denied) {
                    ToastUtil.showToast(R.string.permission_mic_and_camera);
                }
            }).request();
            // This check runs right after request() without waiting for the result. The tips
            // dialog therefore appears whenever the permissions were not already held when the
            // button was tapped.
            boolean hasPermissions = PermissionCheckUtil.checkPermissions(BaseApplication.getContext(), perms);
            if (!hasPermissions) {
                //权限引导弹窗
                PermissionDialogUtil.showOnlineMeetingTips(ChatActivity.this);
            }
        }
    }

    /**
     * A null type maps to the private detail screen. Any robot other than the file transfer robot
     * is then sent to RobotChatDetailActivity, whatever the conversation type.
     */
    private Intent getChatDetailIntent() {
        Intent intent = new Intent();
        if (conversationType == null) {
            intent.setClass(this, PrivateChatDetailActivity.class);
            return intent;
        }
        switch (conversationType) {
            case GROUP:
                intent.setClass(this, GroupChatDetailActivity.class);
                break;
            case PUBLIC_SERVICE:
            case APP_PUBLIC_SERVICE:
                intent.setClass(this, PublicServiceMergeActivity.class);
                break;
            case PRIVATE:
            default:
                intent.setClass(this, PrivateChatDetailActivity.class);
                break;
        }
        if (userType == UserType.ROBOT && !TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {//是客服机器人
            intent.setClass(this, RobotChatDetailActivity.class);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; every other result code is ignored.
        if (resultCode == RESULT_OK) {
            // A reported group dismissal or a null result closes the chat. Otherwise a non-empty
            // returned title replaces the current one before the title bar is refreshed.
            if (requestCode == 21) {
                if (data != null) {
                    boolean groupDismiss = data.getBooleanExtra("group_dismiss_success", false);
                    if (groupDismiss) {
                        finishAfterTransition();
                        return;
                    }
                    String name = data.getStringExtra(CommonConstant.ConversationConst.TITLE);
                    if (!TextUtils.isEmpty(name)) {
                        title = name;
                    }
                    data.getIntExtra(CommonConstant.ConversationConst.MEMBER_COUNT, -1);
                    chatAvatarTitleBar.setTvTitleText(title);
                } else {
                    finishAfterTransition();
                }
            } else if (requestCode == 51) {
                boolean allMember = data.getBooleanExtra(CommonConstant.ContactConst.ALL_MEMBER, false);
                if (allMember) {
                    UserInfo allUserInfo = new UserInfo("ALL", getString(R.string.rce_mention_all_member), Uri.parse(""));
                    RongMentionManager.getInstance().mentionMember(allUserInfo);
                } else {
                    try {
                        ArrayList<UserInfo> arrayList = data.getParcelableArrayListExtra(CommonConstant.ContactConst.USER_INFO_LIST);
                        Log.d(TAG, "addMentionedMember onActivityResult: " + GsonUtil.getInstance().objToJson(arrayList));

                        RongMentionManager.getInstance().mentionMemberList(arrayList);
                    } catch (Exception e) {
                        SLog.d("Teams-Log", TAG, "security audit－invalid data may cause a denial of service");
                    }
                }
            } else {
                // Any other request code first goes to the trust manager's password view model
                // when the permission is held. It is then passed to the web fragment or the chat
                // fragment, depending on which tab is selected.
                if (UniformAuth.getInstance().hasPermission("g:nss")) {
                    if (trustAuthManager != null && trustAuthManager.getPasswordViewModel() != null) {
                        trustAuthManager.getPasswordViewModel().handleActivityForResult(requestCode, resultCode, data);
                    }
                }
                Log.d(TAG, "安全密码验证成功onActivityResult: chatActivity");
                if (conversationTotalFragment != null) {
                    if (conversationTotalFragment.isSelectT5tTab()) {
                        RceBridgeWebFragment webFragment = conversationTotalFragment.getWebFragment();
                        if (webFragment != null && webFragment.isAdded()) {
                            webFragment.onActivityResult(requestCode, resultCode, data);
                        }
                    } else {
                        if (chatFragment != null) {
                            chatFragment.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }
            }
        }

    }


    /**
     * The mention listener is set on resume and cleared in onPause, so only the chat in the
     * foreground handles mention input. It opens ChatMentionActivity with request code 51.
     */
    @Override
    protected void resumeApp() {
        super.resumeApp();

        RongMentionManager.getInstance().setMentionedInputListener(new IMentionedInputListener() {
            @Override
            public boolean onMentionedInput(Conversation.ConversationType type, String targetId) {
                ChatActivity currentActivity = ChatActivity.this;
                Intent intent = new Intent(currentActivity, ChatMentionActivity.class);
                intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
                currentActivity.startActivityForResult(intent, 51, ActivityOptions.makeCustomAnimation(currentActivity, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears this target's opening-conversation marker every time the screen comes back to the
        // front.
        ProviderConfig.clearOpeningConversation(targetId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both listeners are global, so they are cleared here to stop a paused chat from receiving
        // callbacks meant for the next one.
        RongMentionManager.getInstance().setMentionedInputListener(null);
        IMTask.IMLibApi.setTypingStatusListener(null);
    }

    @Override
    protected void onDestroy() {
        // Both unregistrations come before super.onDestroy, so no event or data update reaches
        // views that are being torn down.
        EventBus.getDefault().unregister(this);
        UserDataCacheManager.getInstance().removeUserDataObserver(this);

        if (trustAuthManager != null) {
            trustAuthManager.cleanup();
            trustAuthManager = null;
        }
        super.onDestroy();
    }

    /**
     * Back is handled here only when the fragment does not consume it. Then either the
     * location-sharing dialog appears or the activity finishes with the slide-out animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (chatFragment != null && !chatFragment.onBackPressed()) {
                if (chatFragment.isLocationSharing()) {
                    chatFragment.showQuitLocationSharingDialog(this);
                    return true;
                }

                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        }
        return false;
    }

    /**
     * Always reports the slide-back as handled. With no chat fragment nothing else happens, so the
     * gesture does not close the screen.
     */
    @Override
    protected boolean onActivitySlideBack() {
        if (chatFragment != null) {

            if (chatFragment.isLocationSharing()) {
                chatFragment.showQuitLocationSharingDialog(this);
                return true;
            }
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            return true;
        }
        return true;
    }

    /**
     * Only private chats with non-robot users subscribe. The PC status defaults to the offline
     * text and the mobile status to empty.
     */
    private void subscribeLoginStatus(String targetId) {
        if (conversationType != Conversation.ConversationType.PRIVATE || userType == UserType.ROBOT) {
            return;
        }
        PresenceTask.getInstance().subscribeLoginStatus(targetId, new SimpleResultCallback<PresenceInfo>() {
            @Override
            public void onSuccessOnUiThread(PresenceInfo presenceInfo) {
                List<PresenceInfo.DatasEntity> datas = presenceInfo.getDatas();
                String loginStatusPc = getString(R.string.qf_txt_login_status_offline_pc);
                String loginStatusMobile = "";
                long loginTimeMobile = 0, loginTimePc = 0;
                for (PresenceInfo.DatasEntity datasEntity : datas) {
                    if (TextUtils.equals(datasEntity.getTitle(), "Login_Status_Mobile")) {
                        loginTimeMobile = datasEntity.getUpdateDt();
                        if (TextUtils.equals(datasEntity.getValue(), "offline")) {
                            loginStatusMobile = getString(R.string.qf_txt_login_status_offline_mobile);
                        }
                        if (TextUtils.equals(datasEntity.getValue(), "online")) {
                            loginStatusMobile = getString(R.string.qf_txt_login_status_online_mobile);
                        }
                    } else if (TextUtils.equals(datasEntity.getTitle(), "Login_Status_PC")) {
                        loginTimePc = datasEntity.getUpdateDt();
                        if (TextUtils.equals(datasEntity.getValue(), "offline")) {
                            loginStatusPc = getString(R.string.qf_txt_login_status_offline_pc);
                        }
                        if (TextUtils.equals(datasEntity.getValue(), "online")) {
                            loginStatusPc = getString(R.string.qf_txt_login_status_online_pc);
                        }
                    }
                }

                // The newer update time wins and mobile wins a tie. For example, mobile online at
                // time 200 and PC offline at time 100 shows the mobile online text. With no mobile
                // entry, the PC text is used.
                if (!TextUtils.isEmpty(loginStatusMobile) && loginTimeMobile >= loginTimePc) {
                    finalLoginStatus = loginStatusMobile;
                } else if (!TextUtils.isEmpty(loginStatusPc) && loginTimePc >= loginTimeMobile) {
                    finalLoginStatus = loginStatusPc;
                }
                chatAvatarTitleBar.updateUserLoginStatus(finalLoginStatus);
            }
        });
    }

    /**
     * Uses the same private, non-robot guard as subscribeLoginStatus and also removes any pending
     * re-subscribe runnable from the UI handler.
     */
    private void unSubscribeLoginStatus() {
        if (conversationType != Conversation.ConversationType.PRIVATE || userType == UserType.ROBOT) {
            return;
        }
        PresenceTask.getInstance().unsubscribeLoginStatus(targetId);
        if (reSubscribe != null) {
            TaskManager.getInstance().getUiHandler().removeCallbacks(reSubscribe);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupChatForbiddenWords event) {
        // Acts only for this group, while the activity is not finishing and the fragment's mask is
        // not empty. Action type 1 shows the exit mask and removes the right-side options; type 2
        // shows a toast and closes the chat.
        if (!isFinishing() && TextUtils.equals(event.getGroupId(), targetId) && event != null && chatFragment != null && chatFragment.isMaskViewNotEmpty()) {
            int type = event.getGroupActionType();
            if (type == 1) {
                clearEditText();
                showMaskView(R.string.rce_group_exit_mutting, View.VISIBLE);
                chatAvatarTitleBar.updateRightOptions();
            } else if (type == 2) {
                ToastUtil.showToast(getString(cn.rongcloud.contact.R.string.rce_group_dismiss_success));
                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupInfoUpdateEvent event) {
        SLog.i("Teams-Log", TAG, "ChatActivity-onEventMainThread-ReceiveGroupInfoChange:" + event.toString());
        GroupInfo groupInfo = event.getGroupInfo();
        // Reapplies pushed group info without a member check, so membership is not queried again
        // for every update.
        if (targetId.equals(groupInfo.getId())) {
            configGroupInfo(groupInfo, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.CollapseExtensionEvent event) {
        Log.d(TAG, "onEventMainThread: 键盘收起");
        collapseExtension();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupUpdateNameEvent event) {
        SLog.i("Teams-Log", TAG, "ChatActivity-onEventMainThread-ReceiveGroupNameChange:" + event.toString());
        // The title changes only for this group and only when the new name is not empty.
        if (TextUtils.equals(targetId, event.getGroupId()) && !TextUtils.isEmpty(event.getName())) {
            ThreadManager.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    chatAvatarTitleBar.setTvTitleText(event.getName());
                }
            });

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupTask.GroupMuteEvent event) {
        GroupNotifyMessage groupNotifyMessage = event.getGroupNotifyMessage();
        String currentUserId = IMTask.IMKitApi.getCurrentUserId();
        GroupMemberInfo member = GroupTask.getInstance().getGroupMemberFromDb(event.getGroupId(), currentUserId);
        // Ignored for other groups and for actions the current user performed.
        if (targetId.equals(event.getGroupId()) && !event.getGroupNotifyMessage().getOperatorId().equals(IMTask.IMKitApi.getCurrentUserId())) {
            switch (groupNotifyMessage.getActionType()) {
                // Group-wide mute on: a whitelisted member keeps normal input and options, and
                // everyone else gets the mute mask and loses the RTC option.
                case ACTION_MUTE_OPEN:
                    // 群禁言
                    if (member.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_WHITELIST) {
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.RTC, NewChatAvatarTitleBar.RightOption.MORE);
                        showMaskView(-1, View.GONE);
                        updateGroupMute(false);
                    } else {
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                        Log.d(TAG, "禁言onEventMainThread: ACTION_MUTE_OPEN");
                        showMaskView(R.string.rce_group_mutting, View.VISIBLE);
                        updateGroupMute(true);
                        clearEditText();
                    }
                    break;
                // Group-wide mute off: a blacklisted member stays masked, and everyone else is
                // unmasked.
                case ACTION_MUTE_CLOSE:
                    if (member.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        Log.d(TAG, "禁言onEventMainThread: ACTION_MUTE_CLOSE");
                        showMaskView(R.string.rce_group_mutting, View.VISIBLE);
                        clearEditText();
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                        updateGroupMute(true);
                    } else {
                        showMaskView(-1, View.GONE);
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.RTC, NewChatAvatarTitleBar.RightOption.MORE);
                        updateGroupMute(false);
                    }
                    break;
                // Adding a member to or removing one from the mute list changes this screen only
                // when the current user is among the target user ids.
                case ACTION_MUTE_ADD:
                    //禁言黑名单
                    if (groupNotifyMessage.getTargetUserIds().contains(currentUserId)) {
                        Log.d(TAG, "禁言onEventMainThread: ACTION_MUTE_ADD");
                        showMaskView(R.string.rce_group_mutting, View.VISIBLE);
                        clearEditText();
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.MORE);
                        updateGroupMute(true);
                    }
                    break;
                case ACTION_MUTE_REMOVE:
                    if (groupNotifyMessage.getTargetUserIds().contains(currentUserId)) {
                        showMaskView(-1, View.GONE);
                        chatAvatarTitleBar.updateRightOptions(NewChatAvatarTitleBar.RightOption.RTC, NewChatAvatarTitleBar.RightOption.MORE);
                        updateGroupMute(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateGroupMute(boolean mute) {
        groupMute = mute;
    }

    public boolean isGroupMute() {
        return groupMute;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.PublicServiceDisabledEvent event) {
        // Only a disabled APP_PUBLIC_SERVICE chat reacts. A dialog that cannot be dismissed is
        // shown, and its positive button clears the local messages before closing the chat.
        if (event.getTargetId().equals(targetId)) {
            if (!event.getEnable() && conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
                PromptDialog promptDialog = PromptDialog.newInstance(ChatActivity.this, getString(R.string.rce_public_service_disabled));
                promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        RongIM.getInstance().clearMessages(Conversation.ConversationType.APP_PUBLIC_SERVICE, event.getTargetId(), null);
                        ChatActivity.this.finishAfterTransition();
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                promptDialog.disableCancel();
                promptDialog.setCancelable(false);
                promptDialog.show();
            }
        }
    }

    /**
     * Empties the text by default. It does nothing before initChat has found the input box.
     */
    public void clearEditText() {
        clearEditText(true);
    }

    /**
     * Passing false keeps the text, while focus, selection and the soft keyboard are still
     * removed.
     */
    public void clearEditText(boolean clearText) {
        if (editText == null) {
            return;
        }
        if (clearText) {
            editText.setText("");
        }
        editText.clearFocus();
        editText.setSelected(false);
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Skips the file transfer robot. A missing portrait is filled with a generated default avatar
     * on the passed object itself before the staff cache is refreshed.
     */
    private void refreshUserInfoCache(StaffInfo staffInfo) {
        if (staffInfo.getUserId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            return;
        }
        String url = staffInfo.getPortraitUrl();
        if (TextUtils.isEmpty(url)) {
            String avatar = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
            if (!TextUtils.isEmpty(avatar)) {
                staffInfo.setPortraitUrl(avatar);
            }
        }
        RongIM.getInstance().refreshStaffInfoCache(staffInfo);
    }

    /**
     * Writes the static CommonConstant target fields that the rest of the app reads. Staff info
     * with no extra leaves the previous values in place. The account comes from the extra JSON's
     * userName and falls back to the user id when parsing yields null or fails.
     */
    private void setTargetUserAccount(StaffInfo staffInfo) {
        if (staffInfo == null || TextUtils.isEmpty(staffInfo.getExtra())) {
            return;
        }
        Log.d(TAG, "targetId setTargetUserAccount: staffInfo1:" + staffInfo.toString());
        CommonConstant.targetUserName = staffInfo.getName();
        CommonConstant.targetUserId = staffInfo.getUserId();
        StaffExtraInfo staffExtraInfo;
        try {
            staffExtraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
            if (staffExtraInfo != null) {
                CommonConstant.targetUserAccount = staffExtraInfo.userName;
            } else {
                CommonConstant.targetUserAccount = staffInfo.getUserId();

            }
        } catch (JsonSyntaxException e) {
            CommonConstant.targetUserAccount = staffInfo.getUserId();
        }

    }

    private boolean isIntelligenceAssistant(UserType curUserType, Conversation.ConversationType curConversationType, boolean showLoading) {
        if (curUserType == UserType.ROBOT && curConversationType == Conversation.ConversationType.PRIVATE && showLoading) {
            return true;
        }
        return false;
    }

    /**
     * The server copy of the target's staff info, separate from mStaffInfo, which comes from the
     * intent or the cache.
     */
    private StaffInfo staffInfo;
    /**
     * The last group info applied by configGroupInfo.
     */
    private GroupInfo curGroupInfo;
    /**
     * Parsed from the intent in hasAppBarLayout and null when the extra is absent.
     */
    private UserType userType;

    /**
     * For groups, the group id is used as both the target id and the target account.
     */
    private void setTargetUserAccount(GroupInfo groupInfo) {
        if (groupInfo != null) {
            CommonConstant.targetUserId = groupInfo.getId();
            CommonConstant.targetUserAccount = groupInfo.getId();
            CommonConstant.targetUserName = groupInfo.getName();
        }
    }

    @Override
    public void onStaffUpdate(StaffInfo staffInfo) {

    }

    /**
     * Refreshes the avatar and name only when the update is for this chat's target.
     */
    @Override
    public void onUserUpdate(UserInfo userInfo) {
        if (TextUtils.equals(targetId, userInfo.getUserId())) {
            chatAvatarTitleBar.setUserInfo(userInfo.getName(), "", userInfo.getPortraitUri());

        }
    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        // Uses the same member-count rule as configGroupInfo, and passes a null avatar when the
        // portrait URL is empty.
        if (TextUtils.equals(targetId, groupInfo.getId())) {
            String groupCount = "";
            boolean showMemberCount = groupInfo.getType().equals(GroupType.CUSTOM) && !CommonExtendDataUtil.getInstance().shouldGroupFilter(groupInfo.getId());
            if (showMemberCount) {
                groupCount = "(" + groupInfo.getMemberCnt() + ")";
            }
            chatAvatarTitleBar.setUserInfo(groupInfo.getName(), groupCount, TextUtils.isEmpty(groupInfo.getPortraitUrl()) ? null : Uri.parse(groupInfo.getPortraitUrl()));
        }
    }

    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onGroupUpdate(Group group) {

    }

    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {
    }

    /**
     * Fills the core fields from the intent as a side effect and always returns false. The type
     * string is upper-cased before valueOf, so "group" becomes GROUP. The user type name is not
     * upper-cased. A name missing from either enum makes valueOf throw IllegalArgumentException.
     */
    @Override
    protected boolean hasAppBarLayout() {
        if (getIntent() != null) {
            targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
            mStaffInfo = getIntent().getParcelableExtra(CommonConstant.ConversationConst.USER_STAFF_INFO);
            String userTypeName = getIntent().getStringExtra(CommonConstant.ConversationConst.USER_TYPE_NAME);
            if (!TextUtils.isEmpty(userTypeName)) {
                userType = UserType.valueOf(userTypeName);
            }
            mType = getIntent().getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
            if (!TextUtils.isEmpty(mType)) {
                conversationType = Conversation.ConversationType.valueOf(mType.toUpperCase(Locale.US));
            }
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                title = bundle.getString(CommonConstant.ConversationConst.TITLE);
                draft = bundle.getString(CommonConstant.ConversationConst.DRAFT);
            }
            if (mStaffInfo == null) {
                mStaffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(targetId, true);
            }
            Log.d(TAG, "hasAppBarLayout: targetId:" + targetId);
            Log.d(TAG, "hasAppBarLayout: targetId FeatureConfigManager.getInstance().getFileTransferRobotId():" + FeatureConfigManager.getInstance().getFileTransferRobotId());
            // Computed here so that initStatusBarStyle can read the result through the field of
            // the same name.
            isChatPrivateOrGroup = isChatPrivateOrGroup(userType, conversationType, targetId, mStaffInfo);

        }
        return false;
    }

    /**
     * Opens the user detail page on a title tap, but only when the user type is STAFF.
     */
    private void setGotoUserDetails(String finalTargetId) {
        chatAvatarTitleBar.setTitleClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Log.d(TAG, "1213onNoDoubleClick333: " + (UserType.STAFF == userType));
                if (UserType.STAFF == userType) {
                    RouteUtils.routeToUserDetailActivity(ChatActivity.this, finalTargetId);
                }
            }
        });
    }

    /**
     * A successful schedule lookup opens its detail page; a failed one shows the server's error
     * message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetScheduleInfo scheduleInfo) {
        if (scheduleInfo.isSuccess()) {
            //需要跳转日程界面，
            handleScheduleClick(scheduleInfo.getScheduleOrderInfo());
        } else {
            ToastUtil.showToast(scheduleInfo.getErrorMessage());
        }
    }

    /**
     * 处理日程消息点击跳转
     */
    private void handleScheduleClick(ScheduleOrderInfo orderInfo) {
        if (orderInfo == null) {
            return;
        }
        //订单信息
        MeetingOrderInfo meetingOrderInfo = MeetingOrderInfoUtils.combineScheduleToMeetingOrderInfo(orderInfo);
        SLog.d("Teams-Log", TAG, "点击通知消息 日程明细请求成功，跳转日程页面");
        ScheduleDetailActivity.startActivity(this, meetingOrderInfo, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.GetMeetingScheduleInfo meetingInfo) {
        if (meetingInfo.isSuccess()) {
            //需要跳转日程界面，
            MeetingOrderInfo meetingOrderInfo = meetingInfo.getMeetingOrderInfo();
            // Marks the source as a meeting before converting, so the detail page treats it as
            // meeting data.
            meetingOrderInfo.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
            Log.d(TAG, "onEventMainThread: 会议videoMeetingId:" + meetingOrderInfo.getVideoMeetingId() + " 会议Id" + meetingOrderInfo.getMeetingId() + " 会议videoMeetingNo:" + meetingOrderInfo.getVideoMeetingNo());
            handleMeetingClick(meetingOrderInfo);
        } else {
            ToastUtil.showToast(meetingInfo.getErrorMessage());
        }
    }

    /**
     * 处理会议消息点击跳转
     */
    private void handleMeetingClick(MeetingOrderInfo orderInfo) {
        if (orderInfo == null) {
            return;
        }
        MeetingOrderInfo meetingOrderInfo = MeetingOrderInfoUtils.combineMeetingOrderInfoToSelf(orderInfo);
        SLog.d("Teams-Log", TAG, "点击通知消息 会议明细请求成功，跳转会议日程页面");
        ScheduleDetailActivity.startActivity(this, meetingOrderInfo, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingOffLineInfo meetingOffLineInfo) {
        // Loading is cancelled before the result is checked, so the spinner stops on both success
        // and failure.
        cancelLoading();
        if (meetingOffLineInfo.isSuccess()) {
            joinVideoMeeting(meetingOffLineInfo.getOffLineMeetingInfo());
        } else {
            ToastUtil.showToast(meetingOffLineInfo.getErrorMessage());
        }
    }

    /**
     * 加入视频会议
     */
    private void joinVideoMeeting(OffLineMeetingInfo info) {
        if (info == null || TextUtils.isEmpty(info.getPrivRoomCuid())) {
            ToastUtil.showToast("暂时无法获取视频会议id,无法加入会议");
            return;
        }
        // A non-empty control password is preferred over the join password.
        String pwd = !TextUtils.isEmpty(info.getCtrlPwd()) ? info.getCtrlPwd() : info.getJoinPwd();
        MeetingOrderInfoUtils.joinVideoMeeting(this, info.getPrivRoomCuid(), pwd);
    }

    public boolean isIntelligenceRobot() {
        return isIntelligenceRobot;
    }

    private void requestWearPendantsData(String targetId) {
        Log.d(TAG, "requestWearPendantsData:targetId: " + targetId);
        // Writes the pendant image URL, or an empty string when there is none, into both staff
        // stores, then redraws all messages so that message avatars pick up the change.
        UserTask.getInstance().requestWearPendantsData(targetId, new SimpleResultCallback<EntrancePendantBean>() {
            @Override
            public void onSuccessOnUiThread(EntrancePendantBean entrancePendantBean) {
                mEntrancePendantBean = entrancePendantBean;
                if (mEntrancePendantBean != null) {
                    EntrancePendantsItemBean accessory = mEntrancePendantBean.getAccessory();
                    if (accessory != null && !TextUtils.isEmpty(accessory.getImgUrl())) {
                        UserTask.getInstance().updateStaffPendantUrl(targetId, "t_staff_pendant", accessory.getImgUrl(), "");
                        UserTask.getInstance().updateStaffInfoPendantUrl(targetId, accessory.getImgUrl());
                    } else {
                        UserTask.getInstance().updateStaffPendantUrl(targetId, "t_staff_pendant", "", "");
                        UserTask.getInstance().updateStaffInfoPendantUrl(targetId, "");
                    }
                } else {
                    UserTask.getInstance().updateStaffPendantUrl(targetId, "t_staff_pendant", "", "");
                    UserTask.getInstance().updateStaffInfoPendantUrl(targetId, "");
                }
                if (chatFragment != null) {
                    chatFragment.refreshAllMessages();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * Changes the web fragment's VPN button only while the web tab is selected.
     */
    private void controlWebButtonStartConnectVpnEnable(boolean isEnable) {
        if (conversationTotalFragment != null) {
            if (conversationTotalFragment.isSelectT5tTab()) {
                RceBridgeWebFragment webFragment = conversationTotalFragment.getWebFragment();
                if (webFragment != null) {
                    webFragment.setBtnStartConnectVpnEnable(isEnable);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.SnowTrustEvent event) {
        // Only the START_SNOW_TRUST operation is handled. The request is stored first so that
        // onVpnConnected can replay it after the connection succeeds.
        if (TextUtils.equals(event.getVpnOperate(), VpnViewModel.VpnOperation.START_SNOW_TRUST.name())) {
            requestUrl = event.getUrl();
            requestParams = event.getInterfaceParams();
            requestMessageUID = event.getMessageUID();
            requestMethod = event.getMethod();
            startConnectTrustVpn();
        }
    }

    private void startConnectTrustVpn() {
        if (trustAuthManager != null) {
            trustAuthManager.startConnectTrustVpn();
        } else {
            ToastUtil.showToast("当前版本不支持信任认证连接");
        }

    }

    /**
     * The method match is case-sensitive for exactly "get"/"GET" and "post"/"POST". A value such
     * as "Get", or a null method, sends nothing, and the callback is never called.
     */
    private void startAppRequest(String requestMethod, String requestUrl, Map<String, String> requestParams, retrofit2.Callback callback) {
        IUserService iUserService = RetrofitClient.newInstance().createService(IUserService.class);
        if (TextUtils.equals(requestMethod, "get") || TextUtils.equals(requestMethod, "GET")) {
            iUserService.get(requestUrl, requestParams).enqueue(callback);
        } else if (TextUtils.equals(requestMethod, "post") || TextUtils.equals(requestMethod, "POST")) {
            iUserService.post(requestUrl, requestParams).enqueue(callback);
        }

    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public UserType getUserType() {
        return userType;
    }

    /**
     * These web-control callbacks have empty bodies, so this activity ignores such requests.
     */
    @Override
    public void openWindow(String url, String mode, int calType) {

    }

    @Override
    public void backToPre() {

    }

    @Override
    public void closeWindow() {

    }

    @Override
    public void onExecuteRequest(String url, String method, Map<String, String> params) {

    }

    @Override
    public void quitBrowser() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void reloadCurrentPage() {

    }

    @Override
    public ChatActivity getHostActivityRaw() {
        return this;
    }

    @Override
    public void onStartConnectVpn() {
        // Forwards the web fragment's connect request to the same path that SnowTrustEvent uses.
        startConnectTrustVpn();
    }

    @Override
    public void goToCommunicateWithT5t(String text, String title, String type, String reportId, String subItemId, int displayIndex, int id, String objName) {
        // Text, title, type and id come from the arguments, but the report id, sub-item id,
        // display index and object name are the values this activity read from its own intent.
        OnWebViewControlListener.super.goToCommunicateWithT5t(text, title, type, reportId, subItemId, displayIndex, id, objName);
        ThreadManager.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (conversationTotalFragment != null) {
                    // 需要切换到聊天窗口  吧文本写到聊天窗口
                    conversationTotalFragment.setT5tReferenceTextMsg(text, title, type, t5tReportId, t5tSubItemId, t5tDisplayIndex, id, t5tObjName, targetId);
                }
            }
        });
    }

    @Override
    public void onAllPermissionsGranted() {
        // Disables the web VPN button once the permissions are granted, so the connect step is not
        // started twice.
        controlWebButtonStartConnectVpnEnable(false);
    }

    @Override
    public void onPermissionsDenied(String[] grantedPermissions, String permissionTag) {
        // Re-enables the button and explains the denial with a dialog chosen by the permission
        // tag; other tags show no dialog.
        controlWebButtonStartConnectVpnEnable(true);
        if (TextUtils.equals(permissionTag, "storagePermissionTag")) {
            PermissionDialogUtil.showCommonDialog(this,
                    getString(R.string.qf_txt_permission_storage_alert_title),
                    getString(R.string.qf_vpn_permission_storage_alert_content),
                    null);
        } else if (TextUtils.equals(permissionTag, "basicPermissionTag")) {
            PermissionDialogUtil.showCommonDialog(this,
                    getString(R.string.qf_vpn_permission_location_and_phone_state_alert_title),
                    getString(R.string.qf_vpn_permission_location_and_phone_state_alert_content),
                    null);
        }

    }

    @Override
    public void onVpnConnected() {
        // On the web tab the page reloads after a delay of one second. On the chat tab the stored
        // app request is replayed. A successful response keeps the stored fields, and a failed one
        // clears them.
        if (conversationTotalFragment != null) {
            if (conversationTotalFragment.isSelectT5tTab()) {
                RceBridgeWebFragment webFragment = conversationTotalFragment.getWebFragment();
                if (webFragment != null && webFragment.isAdded()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "云枢 vpn已开启run:重新加载webView ");
                            webFragment.reloadWebView();
                        }
                    }, 1000);

                }
            } else {
                if (chatFragment != null) {
                    startAppRequest(requestMethod, requestUrl, requestParams, new retrofit2.Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            if (!response.isSuccessful()) {
                                ChatActivity.this.requestUrl = null;
                                ChatActivity.this.requestMethod = null;
                                ChatActivity.this.requestParams = null;
                                ChatActivity.this.requestMessageUID = null;
                                ToastUtil.showToast("服务请求失败，请稍后重试");
                            }
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            ChatActivity.this.requestUrl = null;
                            ChatActivity.this.requestMethod = null;
                            ChatActivity.this.requestParams = null;
                            ChatActivity.this.requestMessageUID = null;
                            ToastUtil.showToast("服务请求失败，请稍后重试");
                        }
                    });

                }
            }
        }
    }

    @Override
    public void onVpnConnectFail() {
        ToastUtil.showToast(R.string.qf_txt_vpn_connect_fail);

    }

    @Override
    public void onVpnDisconnected() {
        ToastUtil.showToast(R.string.qf_txt_vpn_disconnect);

    }

    @Override
    public void onVpnLoginFail() {
        ToastUtil.showToast(R.string.qf_txt_vpn_login_fail);

    }

    @Override
    public void onLoadingChanged(boolean isShow) {
        // Loading is shown as the web fragment's progress on the web tab and as the activity's
        // loading view otherwise; nothing happens before the total fragment is found.
        SLog.d("Teams-Vpn", TAG, "关闭loading，loadingLiveData，aBoolean:" + isShow, true);
        if (conversationTotalFragment != null) {
            if (conversationTotalFragment.isSelectT5tTab()) {
                RceBridgeWebFragment webFragment = conversationTotalFragment.getWebFragment();
                if (webFragment != null) {
                    if (isShow) {
                        webFragment.showProgress();
                    } else {
                        webFragment.cancelProgress();
                    }
                }
            } else {
                if (isShow) {
                    showLoading();
                } else {
                    cancelLoading();
                }
            }
        }
    }

    @Override
    public void onToastMessage(String msg) {
        ToastUtil.showToast(msg);
    }

    @Override
    public void onReloadWebView() {

    }
}
