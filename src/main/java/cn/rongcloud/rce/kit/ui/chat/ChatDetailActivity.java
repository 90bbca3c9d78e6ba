/*
 * Backs a conversation detail settings screen that subclasses build on. createApp reads the
 * conversation type and target id from the launching intent, and every later call uses them.
 * initCommonView fetches the conversation's pin and mute state first and attaches the switch
 * listeners only after that fetch ends, on either success or failure. Each switch change goes to
 * ConversationTask, and only a true result copies the new state into IMKit. The clear-history row
 * asks for confirmation and then clears both local and remote messages.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.gyf.immersionbar.ImmersionBar;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.ConversationInfo;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.ConversationTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * 聊天详情的基类
 */
public class ChatDetailActivity extends BaseActivity implements NoDoubleClickListener {
    /**
     * Filled in createApp from an int extra. The pin, mute and clear calls all key on this value
     * together with targetId.
     */
    public Conversation.ConversationType conversationType;
    public String targetId;
    protected ListItemSwitchButton topItem;
    protected ListItemSwitchButton notifyItem;
    protected TextView chatDetailTitleTextView;
    private View actionBarView;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        Intent intent = getIntent();
        // If the extra is absent, the default 0 is passed through setValue.
        conversationType = Conversation.ConversationType.setValue(
                intent.getIntExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, 0));
        // getStringExtra returns null when the extra is missing, so targetId stays null in that
        // case.
        targetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Inflates the shared option-text bar. The title view is kept in a field so subclasses can
        // set its text.
        View customView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = customView.findViewById(R.id.ibtn_back);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        // Stays null until the action bar has been created, so subclasses should set the title
        // only after this point.
        chatDetailTitleTextView = customView.findViewById(R.id.tv_title);
    }

    /**
     * ImmersionBar takes lly_actionbar as the title bar so the bar sits below the status bar.
     * autoDarkModeEnable lets the library pick light or dark status icons.
     */
    @Override
    protected void initStatusBarStyle() {
        // 修改通知栏状态、导航栏颜色背景
        ImmersionBar.with(this).statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(findViewById(R.id.lly_actionbar))
                .init();
    }

    /**
     * Must run after the subclass has set a layout that contains these ids, because findViewById
     * would otherwise return null. File, image and search clicks also go to onNoDoubleClick, which
     * in this class only handles the clear and complain ids.
     */
    public void initCommonView() {
        topItem = findViewById(cn.rongcloud.rce.kit.R.id.setChatTop);
        notifyItem = findViewById(cn.rongcloud.rce.kit.R.id.setChatNotifyState);
        findViewById(cn.rongcloud.rce.kit.R.id.clearChatMessage).setOnClickListener(this);
        findViewById(cn.rongcloud.rce.kit.R.id.complain).setOnClickListener(this);
        findViewById(cn.rongcloud.rce.kit.R.id.itv_msg_file).setOnClickListener(this);
        findViewById(cn.rongcloud.rce.kit.R.id.itv_msg_images).setOnClickListener(this);
        findViewById(cn.rongcloud.rce.kit.R.id.litv_msg_search).setOnClickListener(this);
        // The fetch is asynchronous, so the switches show their default unchecked state until the
        // callback runs on the UI thread.
        ConversationTask.getInstance().getConversationInfo(conversationType, targetId, new SimpleResultCallback<ConversationInfo>() {
            @Override
            public void onSuccessOnUiThread(ConversationInfo conversationInfo) {
                // A null result leaves both switches unchecked.
                if (conversationInfo != null) {
                    if (conversationInfo.isTop()) {
                        topItem.setCheckedImmediately(true);
                    }
                    if (conversationInfo.isMute()) {
                        notifyItem.setCheckedImmediately(true);
                    }
                }
                // The saved state is applied before any listener is attached, so restoring it does
                // not go through these listeners and does not send the same values back to the
                // server.
                initSetChatToTop(topItem);
                initChatNotifyState(notifyItem);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                // On failure the listeners are still attached, so the user can toggle from the
                // default state.
                initSetChatToTop(topItem);
                initChatNotifyState(notifyItem);
                super.onFailOnUiThread(code);
            }
        });

    }


    /**
     * 初始化 更新置顶状态 对应会话列表的更新置顶状态
     *
     * @param setChatTop 置顶BT
     */
    protected void initSetChatToTop(final ListItemSwitchButton setChatTop) {
        // Each toggle first updates the server through ConversationTask. Only after
        // onTrueOnUiThread does setConversationToTop mirror isChecked into IMKit, so a result that
        // is not true leaves IMKit unchanged.
        setChatTop.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                ConversationTask.getInstance().setConversationTop(conversationType, targetId, isChecked, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        setConversationToTop(isChecked);
                    }
                });
            }
        });
    }

    /**
     * 置顶操作,更新会话列表的置顶状态
     */
    protected void setConversationToTop(final boolean isTop) {
        // Passes a null callback, so the outcome of the IMKit update is not observed here.
        IMTask.IMKitApi.setConversationToTop(conversationType, targetId, isTop, true, null);
    }

    /**
     * 免打扰状态
     *
     * @param setChatNotifyState 静音BT
     */
    protected void initChatNotifyState(final ListItemSwitchButton setChatNotifyState) {
        setChatNotifyState.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Same two-step flow as pinning: the server mute call runs first, and only a true
                // result updates the IMKit notification status.
                ConversationTask.getInstance().setConversationMuteStatus(conversationType, targetId, isChecked, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        setConversationDisturb(isChecked);
                    }
                });
            }
        });
    }

    /**
     * 设置免打扰状态
     */
    protected void setConversationDisturb(boolean isDoNotDisturb) {
        // Maps true to DO_NOT_DISTURB and false to NOTIFY.
        IMTask.IMKitApi.setConversationNotificationStatus(conversationType, targetId, isDoNotDisturb ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB : Conversation.ConversationNotificationStatus.NOTIFY, null);
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == cn.rongcloud.rce.kit.R.id.clearChatMessage) {
            String warning = getString(cn.rongcloud.rce.kit.R.string.rce_clean_chat_message);
            // The dialog has an empty title; the warning string is its message.
            PromptDialog promptDialog = PromptDialog.newInstance(v.getContext(), "", warning, getString(cn.rongcloud.rce.kit.R.string.rce_clear));
            promptDialog.setPositiveTextColor(getResources().getColor(cn.rongcloud.rce.kit.R.color.rce_prompt_dialog_warning_button_color));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Clears local messages. The success toast appears only when the callback
                    // reports true, and a false result shows nothing.
                    IMTask.IMKitApi.clearMessages(conversationType, targetId, new RongIMClient.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            if (aBoolean) {
                                Toast.makeText(ChatDetailActivity.this, cn.rongcloud.rce.kit.R.string.rce_clean_chat_message_success, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                            Toast.makeText(ChatDetailActivity.this, getString(cn.rongcloud.rce.kit.R.string.rce_clean_chat_message_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Starts right after the local clear without waiting for it. Messages older
                    // than the current time are removed remotely, and the null callback means
                    // failures are not reported.
                    RongIMClient.getInstance().cleanRemoteHistoryMessages(conversationType, targetId, System.currentTimeMillis(), null);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            }).show();
        } else if (v.getId() == cn.rongcloud.rce.kit.R.id.complain) {
            // Opens the complaint screen with no conversation data attached.
            ComplainActivity.startActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
