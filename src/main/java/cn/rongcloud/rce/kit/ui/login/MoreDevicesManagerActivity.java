/*
 * Shows the management screen for another signed-in client (web or desktop). It offers a quit
 * button that asks for that client to be signed out, a switch that sets notification and push
 * receive status, a switch that locks or unlocks the client, and an optional shortcut to the file
 * transfer conversation. User taps are passed to MoreDevicesViewModel. Results come back through
 * LiveData observers that set the switches or close the screen. A listener registered with
 * MultiClientActivity lets an unlock done there reset this screen's lock switch.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.login.viewmodel.MoreDevicesViewModel;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.DevicesManagerTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class MoreDevicesManagerActivity extends BaseActivity implements NoDoubleClickListener {
    private CheckBox switchButtonStop;
    private CheckBox switchButtonLock;
    private MoreDevicesViewModel moreDevicesViewModel;
    private TextView platformTextView;
    private LinearLayout fileHelpItem;
    /**
     * Platform type read from the launching intent's DevicesTypeInt extra, or 0 when the extra is
     * absent. It picks the label and is sent unchanged with the sign-out request.
     */
    private int typeInt;
    private TextView tvLock;
    private LinearLayout configItem;
    /**
     * An error code carried in a toast result that makes the observer in initViewModel clear both
     * switches.
     */
    private final int NOT_SET = 11000;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_more_devices);
        platformTextView = findViewById(R.id.qr_quit_txt);
        TextView word = findViewById(R.id.qr_quit_btn);
        configItem = findViewById(R.id.rce_devices_config);
        word.setOnClickListener(this);
        // The push settings row is shown only when the CONFIG_PUSH feature is enabled. Otherwise
        // it is removed from the layout with GONE.
        boolean isEnable = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_PUSH);
        configItem.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        typeInt = getIntent().getIntExtra("DevicesTypeInt", 0);
        // Any type other than the web one is treated as the Mac one here. switchText then decides
        // whether the label changes at all.
        if (typeInt == QRCodeManager.PlatformType.Web.ordinal()) {
            switchText(QRCodeManager.PlatformType.Web.ordinal());
        } else {
            switchText(QRCodeManager.PlatformType.Mac.ordinal());
        }
        switchButtonStop = findViewById(R.id.switch_button_stop);
        switchButtonLock = findViewById(R.id.switch_button_lock);
        tvLock = findViewById(R.id.tv_lock);
        // The file transfer shortcut stays hidden unless a robot id is configured. It is looked up
        // and wired only in that case, so fileHelpItem stays null otherwise.
        if (!TextUtils.isEmpty(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            fileHelpItem = findViewById(R.id.rce_file_help_item);
            fileHelpItem.setVisibility(View.VISIBLE);
            fileHelpItem.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    String targetName = getString(R.string.rce_file_transfer);
                    IMTask.IMKitApi.startConversation(
                            MoreDevicesManagerActivity.this,
                            Conversation.ConversationType.PRIVATE,
                            FeatureConfigManager.getInstance().getFileTransferRobotId(),
                            targetName);
                    // Closes this screen 200 ms after starting the conversation, so going back
                    // from the chat does not return here.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 200);
                }
            });
        }
        switchButtonStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // isPressed filters out changes made by setChecked in the LiveData observers, so
                // only a real user tap sends requests. Without it, syncing the switch from the
                // server would send the value straight back.
                if (buttonView.isPressed()) {
                    moreDevicesViewModel.setNotificationStatus(isChecked);
                    // Push receiving is set to the opposite of the switch, so checking stop sends
                    // false. Both callbacks only log, so a failed request leaves the switch in its
                    // tapped state.
                    moreDevicesViewModel.setPushReceiveStatus(!isChecked, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            SLog.e("Teams-Log", "MoreDevicesManagerActivity",
                                    "setPushSetting onSuccess :" + isChecked);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            SLog.e("Teams-Log", "MoreDevicesManagerActivity",
                                    "setPushSetting onError :" + errorCode.getValue());
                        }
                    });
                }
            }
        });
        switchButtonLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This uses the same isPressed guard. The label is updated at once from the tapped
                // state, before any reply, and lockLiveData may later set the switch again.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        moreDevicesViewModel.setComputerLock();
                        tvLock.setText(R.string.rce_lock_pc);
                    } else {
                        moreDevicesViewModel.setComputerUnLock();
                        tvLock.setText(R.string.rce_unlock_pc);
                    }
                }
            }
        });
        // Asks for the current status, which fills the switches through the observers. This relies
        // on initViewModel having assigned moreDevicesViewModel before createApp reaches this
        // point.
        moreDevicesViewModel.getDevicesManagerStatus();
        // The listener is registered here and cleared in onDestroy. The field is already set
        // because instance initializers run before createApp, even though it is declared further
        // down.
        MultiClientActivity.setRCEMultiClientRefreshListener(listener);
    }

    @Override
    protected void initViewModel() {
        moreDevicesViewModel = new ViewModelProvider(this, (new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application))).get(MoreDevicesViewModel.class);
        moreDevicesViewModel.getLoadingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    showLoading();
                } else {
                    cancelLoading();
                }
            }
        });
        moreDevicesViewModel.getToastLiveData().observe(this, new Observer<ErrorCodeResult>() {
            @Override
            public void onChanged(ErrorCodeResult errorCodeResult) {
                ToastUtil.showToast(ProviderConfig.getReminderMessage(MoreDevicesManagerActivity.this, errorCodeResult));
                // Besides showing the message, code 11000 unchecks both switches. Other codes
                // leave the switches as they are.
                if (errorCodeResult.errorCode == NOT_SET){
                    switchButtonStop.setChecked(false);
                    switchButtonLock.setChecked(false);
                }
            }
        });
        moreDevicesViewModel.getLockLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                switchButtonLock.setChecked(aBoolean);
            }
        });
        moreDevicesViewModel.getKickOffLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    finish();
                    overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                }
            }
        });
        // These two observers read the shared DevicesManagerTask instance rather than the
        // ViewModel, so status published through that task also reaches this screen.
        DevicesManagerTask.getInstance().getNotificationLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                switchButtonStop.setChecked(aBoolean);
            }
        });
        DevicesManagerTask.getInstance().getWebStatusLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isOnline) {
                // A false status closes the screen with the same slide animation as a completed
                // sign-out. A true status changes nothing.
                if (!isOnline) {
                    finish();
                    overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View customView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = customView.findViewById(R.id.ibtn_back);
        TextView tvTitle = customView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.rce_qr_more_manager);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishAfterTransition();
            }
        });
    }

    @Override
    public void onNoDoubleClick(View v) {
        // The sign-out is offered only while connected. The dialog's positive button sends the
        // request with the platform type from the intent. Otherwise only a toast shows, made by
        // joining two strings with a comma.
        RongIMClient.ConnectionStatusListener.ConnectionStatus currentConnectionStatus = RongIM.getInstance().getCurrentConnectionStatus();
        if (currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            PromptDialog dialog = PromptDialog.newInstance(this, "", getString(R.string.rce_logout_prompt_to_pc));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    moreDevicesViewModel.requestKickOffPC(typeInt);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this, getString(R.string.rce_qr_network_unavailable) + "," + getString(R.string.rce_qr_network_check), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops MultiClientActivity from calling back into this
        // destroyed screen.
        listener = null;
        MultiClientActivity.setRCEMultiClientRefreshListener(null);
    }

    /**
     * Called by MultiClientActivity after a successful unlock. It unchecks the lock switch and
     * restores the unlocked label without a new request, because setChecked here is not a press.
     */
    MultiClientActivity.RCEMultiClientRefreshListener listener = new MultiClientActivity.RCEMultiClientRefreshListener() {
        @Override
        public void refresh() {
            switchButtonLock.setChecked(false);
            tvLock.setText(R.string.rce_unlock_pc);
        }
    };

    /**
     * Leaves the label untouched for any type other than 0 or 1.
     */
    private void switchText(int type) {
        if (type == 0 || type == 1) {
            platformTextView.setText(R.string.rce_qr_login_pc);
        }
    }
}
