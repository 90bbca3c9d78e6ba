/*
 * Builds the detail screen for a robot or staff chat: the name and portrait, an optional
 * description, the pin and do-not-disturb switches, portraits of linked customer contacts and an
 * entry to message search. createApp inflates the layout, asks the user cache for the target's
 * StaffInfo, then calls initCommonView. The staff lookup and initCommonView both call
 * applyRobotInfo, because it reads staffInfo and the notifyItem switch, which are set on separate
 * paths. From createApp until onDestroy the screen is registered on EventBus, so StaffInfo update
 * events replace staffInfo and refresh the header. Portrait and search clicks are handled in
 * onNoDoubleClick.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.group.ConversationMessageSearchActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.RadiusImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.AppRobotInfo;
import io.rong.imkit.model.ConversationInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.ConversationTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RobotChatDetailActivity extends ChatDetailActivity {
    TextView userNameTextView;
    ImageView portraitImageView;
    private ListItemTextView litvMsgSearch;
    LinearLayout llyAddQaContacts;
    /**
     * Displayed name. It starts as the NAME intent extra, is replaced by the alias or name in
     * updateStaffPortrait, and is passed to message search as the conversation title.
     */
    private String userName;
    private String originalName;

    private TextView tvDetail;
    private LinearLayout llyUserInfo;
    /**
     * Latest StaffInfo for targetId. It is null until the cache lookup succeeds and is replaced by
     * matching update events; onNoDoubleClick and initQAContacts check it for null.
     */
    private StaffInfo staffInfo;
    private String portraitUri;
    /**
     * Divider above the customer portrait row; it is made visible as each customer portrait is
     * added.
     */
    private View lineQaContacts; //QA -客户

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_robot_chat_detail);
        Intent intent = getIntent();
        userNameTextView = findViewById(R.id.tv_user_name);
        // The intent's name is shown at once, so the header has text before the staff lookup
        // answers.
        userName = intent.getStringExtra(CommonConstant.ContactConst.NAME);
        userNameTextView.setText(userName);
        portraitImageView = findViewById(R.id.userPortrait);
        tvDetail = findViewById(R.id.tv_detail);

        llyAddQaContacts = findViewById(R.id.lly_add_qa_contacts);
        lineQaContacts = findViewById(R.id.line_qa_contacts);
        llyUserInfo = findViewById(R.id.lly_user_info);
        litvMsgSearch = findViewById(R.id.litv_msg_search);
        portraitImageView.setOnClickListener(this);
        litvMsgSearch.setOnClickListener(this);


        // The result may arrive before or after initCommonView below runs; the null check on
        // notifyItem inside tells which case happened.
        UserDataCacheManager.getInstance().getStaffInfo(targetId, new Callback<StaffInfo>() {
            @Override
            public void onSuccess(StaffInfo staffInfo) {
                if (staffInfo != null) {
                    RobotChatDetailActivity.this.staffInfo = staffInfo;
                    originalName = RobotChatDetailActivity.this.staffInfo.getName();

                    // Only ROBOT accounts carry customer numbers in their extra JSON, so other
                    // user types skip the contact row.
                    if (staffInfo.getUserType() == UserType.ROBOT) {
                        initQAContacts();
                    }

                    updateStaffPortrait(RobotChatDetailActivity.this.staffInfo);
                    // A cached answer arrives before initCommonView binds the switches; that call
                    // applies the robot info itself.
                    if (notifyItem != null) {
                        applyRobotInfo();
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {

            }
        });

        initCommonView();
        // Registration is paired with the unregister call in onDestroy; without it a destroyed
        // screen would keep receiving StaffInfoUpdateEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Runs after the parent setup, so this title replaces whatever the parent set.
        chatDetailTitleTextView.setText(R.string.rce_work_notice_title);
    }

    private void initQAContacts() {
        // Clears earlier portraits so each call rebuilds the row from the current staffInfo
        // instead of appending duplicates.
        llyAddQaContacts.removeAllViews();
        if (staffInfo == null) {
            lineQaContacts.setVisibility(View.GONE);
            return;
        }

        // Gson returns null for a null extra, which the check below turns into a hidden divider.
        AppRobotInfo appRobotInfo = new Gson().fromJson(staffInfo.getExtra(), AppRobotInfo.class);
        if (appRobotInfo == null || appRobotInfo.getCustomerNos() == null) {
            lineQaContacts.setVisibility(View.GONE);
            return;
        }

        // One cache lookup per customer number. Each successful lookup appends a circular 28dp
        // portrait with a 10dp left margin, in the order the callbacks finish. Three numbers with
        // one unknown user give two portraits.
        for (int i = 0; i < appRobotInfo.getCustomerNos().size(); i++) {
            String userId = appRobotInfo.getCustomerNos().get(i);
            UserDataCacheManager.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    // A null result for one customer number skips only that portrait.
                    if (staffInfo == null || llyAddQaContacts == null) return;

                    RadiusImageView imageView = new RadiusImageView(llyAddQaContacts.getContext());
                    imageView.setCircle(true);
                    imageView.setBorderColor(getResources().getColor(R.color.qf_color_divider));
                    imageView.setBorderWidth(1);
                    RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(llyAddQaContacts.getContext(),
                            staffInfo.getPortraitUrl(), R.drawable.comm_default_portrait, imageView);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) RongUtils.dip2px(28),
                            (int) RongUtils.dip2px(28));
                    params.leftMargin = (int) RongUtils.dip2px(10);
                    llyAddQaContacts.addView(imageView, params);
                    lineQaContacts.setVisibility(View.VISIBLE);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // staffInfo here is the callback's customer record, not the robot's
                            // field, so the tap opens that customer's detail.
                            RouteUtils.routeToUserDetailActivity(RobotChatDetailActivity.this, staffInfo.getUserId());
                        }
                    });
                }
            });
        }

        // Portraits are only added inside the lookup callbacks, so this reflects the ones added by
        // this point; each callback that adds a portrait makes the divider visible again.
        if (llyAddQaContacts.getChildCount() > 0) {
            lineQaContacts.setVisibility(View.VISIBLE);
        } else {
            lineQaContacts.setVisibility(View.GONE);
        }
    }

    @Override
    public void initCommonView() {
        // Only the pin and notify switches are kept; the clear-messages, pin divider and complain
        // rows are hidden for robot chats.
        topItem = (ListItemSwitchButton) findViewById(R.id.setChatTop);
        notifyItem = (ListItemSwitchButton) findViewById(R.id.setChatNotifyState);
        findViewById(R.id.clearChatMessage).setVisibility(View.GONE);
        findViewById(R.id.line_clearChatMessage).setVisibility(View.GONE);
        findViewById(R.id.line_setChatTop).setVisibility(View.GONE);
        findViewById(R.id.complain).setVisibility(View.GONE);

        // The stored pinned and muted flags are applied before initSetChatToTop and
        // initChatNotifyState run. On failure both are still initialised, with whatever state the
        // switches already had.
        ConversationTask.getInstance().getConversationInfo(conversationType, targetId, new SimpleResultCallback<ConversationInfo>() {
            @Override
            public void onSuccessOnUiThread(ConversationInfo conversationInfo) {
                if (conversationInfo != null) {
                    if (conversationInfo.isTop()) {
                        topItem.setCheckedImmediately(true);
                    }
                    if (conversationInfo.isMute()) {
                        notifyItem.setCheckedImmediately(true);
                    }

                }
                initSetChatToTop(topItem);
                initChatNotifyState(notifyItem);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                initSetChatToTop(topItem);
                initChatNotifyState(notifyItem);
                super.onFailOnUiThread(errorCode);
            }
        });


        // Covers the case where staffInfo was set before notifyItem existed; the lookup callback
        // covers the opposite order.
        applyRobotInfo();
    }

    private void applyRobotInfo() {
        // A null result leaves the description and the do-not-disturb row unchanged.
        AppRobotInfo appRobotInfo = UserTask.getInstance().getAppRobotInfo(staffInfo);
        if (appRobotInfo != null) {
            String robotDesc = appRobotInfo.getRobotDesc();
            // An empty description keeps the detail text in its layout state instead of showing a
            // blank line.
            if (!TextUtils.isEmpty(robotDesc)) {
                tvDetail.setText(robotDesc);
                tvDetail.setVisibility(View.VISIBLE);
            }

            // The notify switch and its divider are shown together only when the robot allows
            // do-not-disturb.
            boolean isSetNoDisturb = appRobotInfo.isSetNoDisturb();
            notifyItem.setVisibility(isSetNoDisturb ? View.VISIBLE : View.GONE);
            findViewById(R.id.line_no_disturb).setVisibility(isSetNoDisturb ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 事件总线，用户更新StaffInfo，主要是头像
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent updateEvent) {
        // Events for other users are ignored; a match replaces staffInfo, so later clicks use the
        // new extra.
        if (targetId.equals(updateEvent.getStaffInfo().getUserId())) {
            staffInfo = updateEvent.getStaffInfo();
            updateStaffPortrait(staffInfo);
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        super.onNoDoubleClick(v);
        // Second fast-click guard after the parent's handling; a rejected tap neither opens detail
        // nor search.
        if (Utils.isFastDoubleClick()) {
            return;
        }
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getExtra())) {
            try {
                StaffExtraInfo staffExtraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                String userId = targetId;
                String userName = staffExtraInfo.userName;
                int conversationType = this.conversationType.getValue();
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        int i = v.getId();
        if (i == R.id.userPortrait) {
            // The file transfer robot has no user detail, so tapping its portrait does nothing.
            if (!TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                Intent userDetailIntent = new Intent(this, UserDetailActivity.class);
                userDetailIntent.putExtra(CommonConstant.ContactConst.USER_ID, targetId);
                startActivityForResult(userDetailIntent, 43, ActivityOptions.makeCustomAnimation(this,
                        R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
            }
        } else if (i == R.id.litv_msg_search) { //搜索聊天记录
            Intent searchIntent = new Intent(this, ConversationMessageSearchActivity.class);
            // These extra keys are what the search screen reads to scope results to this
            // conversation.
            searchIntent.putExtra("conversationType", conversationType.getValue());
            searchIntent.putExtra("conversationId", targetId);
            searchIntent.putExtra("conversationTitle", userName);
            startActivity(searchIntent, ActivityOptions.makeCustomAnimation(RobotChatDetailActivity.this, R.anim.dialog_right_in,
                    R.anim.dialog_right_out).toBundle());
        }
    }

    /**
     * The alias wins over the name when it is not empty. Name "Bot" with alias "Helper" shows
     * "Helper", and an empty alias keeps "Bot". An empty portrait URL is replaced by a generated
     * default avatar.
     */
    private void updateStaffPortrait(StaffInfo staffInfo) {
        userName = staffInfo.getName();
        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
            userName = staffInfo.getAlias();
        }
        userNameTextView.setText(userName);

        portraitUri = staffInfo.getPortraitUrl();
        if (TextUtils.isEmpty(portraitUri)) {
            portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        }
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitImageView.getContext(), portraitUri, portraitImageView);
    }
}
