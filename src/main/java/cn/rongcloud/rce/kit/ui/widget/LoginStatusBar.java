/*
 * Shows a bar whenever another PC or Web session of the current user is online, and opens
 * MoreDevicesManagerActivity with a platform type when tapped. It is refreshed from three entry
 * points: a CONNECTED status change (which reads the login statuses held by AuthTask), a
 * login-status event, and a presence notification. initLoginState shows or hides the bar from a
 * list and posts the result to DevicesManagerTask's shared web-status LiveData. When CacheTask's
 * file-assistant flag is set, each path seeds the file-transfer robot's private conversation with
 * a description notice. typeInt is written only by presence notifications and read later by the
 * click handler.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.MoreDevicesManagerActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import io.rong.imkit.message.PresenceNotificationMessage;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.AuthTask;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DevicesManagerTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

import java.util.List;

/**
 * 登录在线状态栏
 */
public class LoginStatusBar extends FrameLayout {

    private static String TAG = LoginStatusBar.class.getSimpleName();
    private View loginStatusBar;

    public LoginStatusBar(@NonNull Context context) {
        super(context);
        initView();
    }

    public LoginStatusBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflated with a null root, so the bar gets its layout params only from the MATCH_PARENT
        // by WRAP_CONTENT params passed to addView below.
        loginStatusBar = inflate(getContext(), R.layout.rce_layout_status_login, null);
        loginStatusBar.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // typeInt is read when the tap happens, so it carries the value from the last
                // presence notification, or the int default 0 if none has arrived yet.
                Intent intent = new Intent(getContext(), MoreDevicesManagerActivity.class);
                intent.putExtra("DevicesTypeInt", typeInt);
                getContext().startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(loginStatusBar, params);
    }

    /**
     * Only CONNECTED triggers a refresh from AuthTask's cached statuses. Every other status is
     * only logged.
     */
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        SLog.i("Teams-Log", TAG, "ConnectionStatus:" + status.getMessage());
        if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            initLoginState(AuthTask.getInstance().getLoginStatuses());
        }
    }

    /**
     * Hides the bar first, so a null list, or a list with no online PC or Web entry, leaves it
     * hidden. Entries with other titles post false. An offline PC/Web entry posts false and the
     * loop continues. The first online PC/Web entry shows the bar, posts true and stops the loop.
     * Example: [Mobile online, PC online] posts false and then true, and the bar ends visible. [PC
     * offline, Web offline] posts false twice, and the bar stays hidden.
     */
    public void initLoginState(List<LoginInfo.LoginStatusEntity> loginStatuses) {
        loginStatusBar.setVisibility(GONE);
        if (loginStatuses != null) {
            for (LoginInfo.LoginStatusEntity loginStatus : loginStatuses) {
                if (loginStatus.getTitle().equals("Login_Status_PC") || loginStatus.getTitle().equals("Login_Status_Web")) {
                    if ("offline".equals(loginStatus.getValue())) {
                        DevicesManagerTask.getInstance().getWebStatusLiveData().postValue(false);
                        continue;
                    } else {
                        loginStatusBar.setVisibility(VISIBLE);
                        DevicesManagerTask.getInstance().getWebStatusLiveData().postValue(true);
                    }

                    // Runs only for the online PC/Web entry that ends the loop. It fetches up to
                    // 30 messages from the robot's private conversation to decide whether the
                    // intro notice is needed.
                    if (CacheTask.getInstance().getFileAssistant()) {
                        CacheTask.getInstance().cacheFileAssistant();
                        IMTask.IMKitApi.getHistoryMessages(Conversation.ConversationType.PRIVATE, FeatureConfigManager.getInstance().getFileTransferRobotId(), -1, 30, new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                // A null or empty history means the conversation has never had
                                // content, so one incoming information notice is inserted, with
                                // the robot id as both target and sender and a received status of
                                // 0.
                                if (messages == null || messages.size() == 0) {
                                    InformationNotificationMessage informationNotificationMessage = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                                    Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                                    String targetID = FeatureConfigManager.getInstance().getFileTransferRobotId();
                                    IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetID, targetID, receivedStatus, informationNotificationMessage, null);
                                }
                            }
                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                InformationNotificationMessage informationNotificationMessage = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                                Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                                String targetID = FeatureConfigManager.getInstance().getFileTransferRobotId();
                                IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetID, targetID, receivedStatus, informationNotificationMessage, null);
                            }
                        });
                    }
                    // Stops scanning, so entries after the first online PC/Web entry post nothing.
                    break;
                } else {
                    // Titles other than PC and Web post false for each such entry before any later
                    // online PC/Web entry can post true.
                    DevicesManagerTask.getInstance().getWebStatusLiveData().postValue(false);
                }
            }
        }
    }

    /**
     * Replaces the bar state with the event's entity list. A null list just hides the bar.
     */
    public void onReceiveLoginStatusEvent(RouterEvent.LoginStatusEvent event) {
        SLog.i("Teams-Log", TAG, event.toString());
        initLoginState(event.getEntityList());
    }

    /**
     * Set only in onReceivePresenceNotificationEvent and sent as the "DevicesTypeInt" extra on
     * click.
     */
    private int typeInt;

    /**
     * Handles a single presence change. Mobile titles and notices for other users' ids are
     * ignored. "Login_Status_PC" maps to the Mac ordinal, and any other title maps to Web. A value
     * of "offline" hides the bar; anything else shows it. Unlike initLoginState, this path posts
     * nothing to the web-status LiveData.
     */
    public void onReceivePresenceNotificationEvent(PresenceNotificationMessage message) {
        if (!"Login_Status_Mobile".equals(message.getTitle()) && CacheTask.getInstance().getUserId().equals(message.getTargetId())) {
            if (!"Login_Status_PC".equals(message.getTitle())) {
                typeInt = QRCodeManager.PlatformType.Web.ordinal();
            } else {
                typeInt = QRCodeManager.PlatformType.Mac.ordinal();
            }
            if ("offline".equals(message.getValue())) {
                loginStatusBar.setVisibility(GONE);
            } else {
                loginStatusBar.setVisibility(VISIBLE);

                // Same file-assistant seeding as initLoginState: the notice is inserted when
                // history is empty, or whenever the fetch fails.
                if (CacheTask.getInstance().getFileAssistant()) {
                    CacheTask.getInstance().cacheFileAssistant();
                    IMTask.IMKitApi.getHistoryMessages(Conversation.ConversationType.PRIVATE, FeatureConfigManager.getInstance().getFileTransferRobotId(), -1, 30, new RongIMClient.ResultCallback<List<Message>>() {
                        @Override
                        public void onSuccess(List<Message> messages) {
                            if (messages == null || messages.size() == 0) {
                                InformationNotificationMessage informationNotificationMessage = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                                Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                                String targetID = FeatureConfigManager.getInstance().getFileTransferRobotId();
                                IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetID, targetID, receivedStatus, informationNotificationMessage, null);
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            InformationNotificationMessage informationNotificationMessage = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                            Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                            String targetID = FeatureConfigManager.getInstance().getFileTransferRobotId();
                            IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetID, targetID, receivedStatus, informationNotificationMessage, null);
                        }
                    });
                }
            }

        }
    }
}
