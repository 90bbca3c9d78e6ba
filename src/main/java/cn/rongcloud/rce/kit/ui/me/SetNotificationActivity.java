/*
 * Settings screen for notifications. Its main switch controls whether push notifications show
 * message content. The switch starts from the server's value; taps send the new value to the
 * server through RongIMClient and write it to the local PushCacheHelper cache only after success.
 * onCheckedChanged turns quiet hours off or on through RongIM and records the result in
 * SettingTask. onCreateActionBar sets up the back button and the title.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.SettingTask;
import io.rong.imlib.RongIMClient;
import io.rong.push.common.PushCacheHelper;

public class SetNotificationActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Switch for the small-notification option.
     */
    private ListItemSwitchButton lisBtnSmallNotification;
    /**
     * Switch for showing push content; both init methods configure it.
     */
    private ListItemSwitchButton lisBtnNotificationDetail;
    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.rce_activity_set_notification);
        lisBtnSmallNotification = (ListItemSwitchButton) findViewById(R.id.lisBtn_notification_small);
        lisBtnNotificationDetail = (ListItemSwitchButton) findViewById(R.id.lisBtn_notification_detail);
        // Runs after both switches are found, because the init methods use
        // lisBtnNotificationDetail right away.
        initPushContentStatus();
        initSmallContentStatus();

    }

    private void initPushContentStatus() {
        lisBtnNotificationDetail.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showPushContent(b);
            }
        });

        // The new state is the opposite of the cached value, not of the switch's current state.
        // The switch is flipped at once and the server request follows; showPushContent sets the
        // switch back if that request fails.
        lisBtnNotificationDetail.setSwitchButtonClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                boolean status = PushCacheHelper.getInstance().getPushContentShowStatus(SetNotificationActivity.this);
                lisBtnNotificationDetail.setCheckedImmediately(!status);
                showPushContent(!status);//本地设置状态
            }
        });


        // Loads the server's current value to set the switch and refresh the cache. On error
        // nothing changes, so the switch keeps its layout default.
        RongIMClient.getInstance().getPushContentShowStatus(
                new RongIMClient.ResultCallback<Boolean>(){
                    @Override
                    public void onSuccess(Boolean status) {
                        lisBtnNotificationDetail.setCheckedImmediately(status);
                        PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, status);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
    }

    private void initSmallContentStatus() {
        lisBtnNotificationDetail.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setSmallChatStatus(b);
            }
        });

        RongIMClient.getInstance().getPushContentShowStatus(
                new RongIMClient.ResultCallback<Boolean>(){
                    @Override
                    public void onSuccess(Boolean status) {
                        lisBtnNotificationDetail.setCheckedImmediately(status);
                        PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, status);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });
    }

    private void setSmallChatStatus(Boolean b) {
    }

    /**
     * The local cache changes only after the server confirms. On failure a toast is shown, the
     * cache is left as it was and the switch is set back.
     */
    private void showPushContent(final boolean status){
        // The two branches differ only in the boolean sent to the server.
        if (status){
            RongIMClient.getInstance().setPushContentShowStatus(true, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, status);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    lisBtnNotificationDetail.setCheckedImmediately(!status);
                    ToastUtil.showToast(R.string.rce_setting_notification_content_error);
                }
            });

        }else {
            RongIMClient.getInstance().setPushContentShowStatus(false, new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    PushCacheHelper.getInstance().setPushContentShowStatus(SetNotificationActivity.this, status);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    lisBtnNotificationDetail.setCheckedImmediately(!status);
                    ToastUtil.showToast(R.string.rce_setting_notification_content_error);
                }
            });
        }
    }

    /**
     * Checked removes quiet hours and, on success, records a null start and a span of 0 in
     * SettingTask. Unchecked sets quiet hours from the default time string with a span of 1439 and
     * records the same pair. Errors are ignored, so SettingTask changes only after the server
     * confirms.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
        } else {
            RongIM.getInstance().setNotificationQuietHours(getString(R.string.rce_notification_default_time),
                    1439,
                    new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            SettingTask.getInstance().updateNotificationQuiteHours(getString(R.string.rce_notification_default_time), 1439);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }
                    });
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View v_custom = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtn_back = v_custom.findViewById(R.id.ibtn_back);
        ibtn_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The screen finishes first; the transition override then makes it close with the
                // custom right-side animations.
                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in,
                        cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });

        TextView tv_title = v_custom.findViewById(R.id.tv_title);
        tv_title.setText(R.string.rce_setting_notification);
    }

    /**
     * Does the same as the checked branch of onCheckedChanged: it clears quiet hours and, on
     * success, records a null start and a span of 0.
     */
    private void removeNotificationQuiteHours() {
        RongIM.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {

            @Override
            public void onSuccess() {
                SettingTask.getInstance().updateNotificationQuiteHours(null, 0);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

}
