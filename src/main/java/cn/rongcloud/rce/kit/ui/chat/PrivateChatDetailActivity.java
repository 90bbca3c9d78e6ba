/*
 * Shows the settings page of a one-to-one chat: the peer's name and portrait, and links to message
 * search, images, files, link history and creating a group by adding members. createApp builds the
 * views, hides the add button without the "chat:more" permission, and fetches the peer's staff
 * info asynchronously; the file transfer robot gets a separate layout built from its locally
 * stored user info. Two EventBus subscriptions keep the name and portrait current after alias or
 * staff changes; registration happens at the end of createApp and is undone in onDestroy. Adding
 * members is a two-step flow: a selection result with request code 102 feeds addMember, which
 * opens SetGroupInfoActivity with request code 20, and that result starts the group chat and
 * closes this page.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.group.ConversationMessageSearchActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.group.SetGroupInfoActivity;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.select.SelectStaffActivity;
import cn.rongcloud.widget.RadiusImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.IAM;
import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivateChatDetailActivity extends ChatDetailActivity {
    RadiusImageView portraitImageView;
    LinearLayout llyUserAdd;
    TextView userNameTextView;
    RadiusImageView userPortraitMeImageView;
    private String userName;
    private String portraitUri;
    private LinearLayout llyUserInfo;
    private TextView tvDetail;
    /**
     * Name from the fetched staff info, kept apart from userName so the view can fall back to it
     * when an alias is cleared.
     */
    private String originalName;
    /**
     * Null until the async fetch succeeds or a matching update event arrives; the click handler
     * checks it before reading the extra JSON.
     */
    private StaffInfo staffInfo;
    private ImageView addMemberItemImageView;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);

        setContentView(R.layout.rce_activity_private_chat_detail);
        Intent intent = getIntent();
        userNameTextView = findViewById(R.id.tv_user_name);
        userName = intent.getStringExtra(CommonConstant.ContactConst.NAME);
        userNameTextView.setText(userName);
        portraitImageView = findViewById(R.id.userPortrait);
        userPortraitMeImageView = findViewById(R.id.userPortraitMe);
        //机器人
        tvDetail = findViewById(R.id.tv_detail);
        llyUserAdd = findViewById(R.id.lly_user_add);
        llyUserInfo = findViewById(R.id.lly_user_info);
        addMemberItemImageView = findViewById(R.id.aiv_add_member);
        // INVISIBLE keeps the button's layout space; the staff callback or the robot branch below
        // may still switch it to GONE.
        boolean hasPermission = CommonCacheUtil.getInstance().hasPermission("chat:more");
        addMemberItemImageView.setVisibility(hasPermission ? View.VISIBLE : View.INVISIBLE);
        userPortraitMeImageView.setOnClickListener(this);
        addMemberItemImageView.setOnClickListener(this);
        findViewById(R.id.itv_msg_org_url).setOnClickListener(this);

        // The callback runs on the UI thread, so it can touch views directly; a null result leaves
        // every field and view as set here.
        UserTask.getInstance().getStaffInfo(targetId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo info) {
                if(null != info) {
                    staffInfo = info;
                    originalName = staffInfo.getName();
                    updateStaffPortrait(staffInfo);
                    // Hides the add button when IAM does not grant access for this user and
                    // executive flag, even if "chat:more" was granted.
                    if (!IAM.granted(staffInfo.getUserId(), staffInfo.isExecutive())) {
                        addMemberItemImageView.setVisibility(View.GONE);
                    }
                    //人员已删除，不再显示加人图标
                    if (staffInfo.isDeleted()) {
                        addMemberItemImageView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The robot branch reads only the local database and shows the info and detail rows in
        // place of the add row; other peers get the reverse visibility.
        if (TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            UserBasicInfo info = UserTask.getInstance()
                .getRobotUserInfoFromDb(targetId);
            addMemberItemImageView.setVisibility(View.GONE);
            llyUserInfo.setVisibility(View.VISIBLE);
            tvDetail.setVisibility(View.VISIBLE);
            llyUserAdd.setVisibility(View.GONE);
            if (info != null){
                String robotPortraitUrl = info.getPortraitUrl();
                // An empty robot portrait URL is replaced by a generated avatar from id, name and
                // sex; the file transfer drawable is the placeholder while loading.
                if (TextUtils.isEmpty(robotPortraitUrl)) {
                    robotPortraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(
                        info.getId(), info.getName(), info.getSex());
                }

                GlideKitImageEngine.getInstance()
                    .loadCircleImage(portraitImageView.getContext(), robotPortraitUrl, R.drawable.qf_ic_file_transfer, portraitImageView);

                GlideKitImageEngine.getInstance()
                    .loadCircleImage(userPortraitMeImageView.getContext(), robotPortraitUrl, R.drawable.qf_ic_file_transfer, userPortraitMeImageView);
            } else {
                SLog.e("Teams-Log", TAG, "UserTask getRobotUserInfoFromDb return null! targetId:"+targetId);
            }
        } else {
            llyUserInfo.setVisibility(View.GONE);
            tvDetail.setVisibility(View.GONE);
            llyUserAdd.setVisibility(View.VISIBLE);
        }
        initCommonView();
        // Registered last, after all views exist, because both subscribers write to
        // userNameTextView.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        chatDetailTitleTextView.setText(R.string.rce_chat_title);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops alias or staff events from reaching this page
        // once it is being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AliasChangedEvent event) {
        String alias = event.getAlias();
        if (!TextUtils.isEmpty(alias)) {
            userName = alias;
            userNameTextView.setText(alias);
        } else {
            userNameTextView.setText(originalName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent event) {
        // 更新人员信息
        if (targetId.equals(event.getStaffInfo().getUserId())) {
            staffInfo = event.getStaffInfo();
            updateStaffPortrait(staffInfo);
        }
    }


    @Override
    public void onNoDoubleClick(View v) {
        super.onNoDoubleClick(v);
        // Adds a time-based guard on top of onNoDoubleClick, so a second tap soon after is dropped
        // entirely.
        if (!Utils.isFastDoubleClick()) {
            String extraStr = "";
            // Builds the analytics label "targetId_userName_typeValue", e.g. peer "u1", userName
            // "alice", type value 1 give "u1_alice_1"; bad JSON or a null parse result is logged
            // and leaves the label empty.
            if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getExtra())) {
                try {
                    StaffExtraInfo ext = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                    extraStr = targetId + "_" + ext.userName + "_" + conversationType.getValue();
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
            }
            int i = v.getId();
            if (i == R.id.userPortrait) {
                // The robot has no user detail page, so both portrait taps do nothing for it.
                if (!TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    Intent intent = new Intent(this, UserDetailActivity.class);
                    intent.putExtra(CommonConstant.ContactConst.USER_ID, targetId);
                    ActivityOptions opts =
                        ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out);
                    startActivityForResult(intent, 43, opts.toBundle());
                }
            } else if (i == R.id.userPortraitMe) {
                if (!TextUtils.equals(targetId, FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                    Intent intent = new Intent(this, UserDetailActivity.class);
                    intent.putExtra(CommonConstant.ContactConst.USER_ID, targetId);
                    // The PORTRAIT flag and the bottom-in animation set this tap apart from the
                    // other portrait, which opens the same page from the right.
                    intent.putExtra(CommonConstant.ContactConst.PORTRAIT, true);
                    ActivityOptions opts = ActivityOptions.makeCustomAnimation(this, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
                    startActivityForResult(intent, 43, opts.toBundle());
                    RadarUtils.getInstance().onEventVersion2("click_chat_setting", extraStr, "usercard");
                }
            } else if (i == R.id.aiv_add_member) {
                // The peer and the current user count as members already, so maxCount is 5000
                // minus 2, i.e. 4998.
                ArrayList<String> contactIdList = new ArrayList<>();
                contactIdList.add(targetId);
                contactIdList.add(RongIM.getInstance().getCurrentUserId());
                int maxCount = 5000 - contactIdList.size();
                String maxTip = getString(R.string.rce_group_member_maximum, 5000);
                ArrayList<String> existMember = new ArrayList<>();
                existMember.addAll(contactIdList);
                // The robot id is added only to the excluded list, so it cannot be picked but does
                // not count toward the limit.
                existMember.add(FeatureConfigManager.getInstance().getFileTransferRobotId());
                if (maxCount <= 0) {
                    Toast.makeText(this, maxTip, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Starts with an empty preselection in multi-select mode; the result returns
                // through onActivityResult.
                SelectStaffActivity.startSelectActivity(PrivateChatDetailActivity.this, new ArrayList<String>(), existMember, false, CommonConstant.PickConst.SelectMode.MULTI);
                RadarUtils.getInstance().onEventVersion2("click_chat_setting", extraStr, "addmember");
            } else if (i == R.id.litv_msg_search) {
                Intent onSearchIntent = new Intent(this, ConversationMessageSearchActivity.class);
                onSearchIntent.putExtra("conversationType", conversationType.getValue());
                onSearchIntent.putExtra("conversationId", targetId);
                onSearchIntent.putExtra("conversationTitle", userName);
                ActivityOptions opts =
                    ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out);
                startActivity(onSearchIntent, opts.toBundle());
                RadarUtils.getInstance().onEventVersion2("click_chat_setting", extraStr, "search");
            } else if (i == R.id.itv_msg_images) {
                RouteUtils.routeToMultiPicturesPreviewByDateActivity(this, targetId, conversationType);
                RadarUtils.getInstance().onEventVersion2("click_chat_setting", extraStr, "image");
            } else if (i == R.id.itv_msg_file) {
                RouteUtils.routeToFileListActivity(this, targetId, conversationType);
                RadarUtils.getInstance().onEventVersion2("click_chat_setting", extraStr, "file");
            } else if (i == R.id.itv_msg_org_url) {
                Log.d(TAG, "onNoDoubleClick: org_url");
                RouteUtils.routeToHistoryOrgUrlListActivity(this, targetId, conversationType);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled here; cancelled ones and unknown request codes go to
        // the parent activity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                    // Expects data to be present on an OK result; a missing or empty list is
                    // dropped inside addMember.
                    ArrayList<String> selectedContacts = data.getStringArrayListExtra("selectedContactIds");
                    addMember(selectedContacts);
                    break;
                // Result of SetGroupInfoActivity: opens the new group when an id came back, then
                // finishes with RESULT_OK so the caller also learns a group was made.
                case 20:
                    String targetId = data.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
                    String targetName = data.getStringExtra(CommonConstant.ContactConst.NAME);
                    if (targetId != null) {
                        IMTask.IMKitApi.startGroupChat(this, targetId, targetName);
                    }
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets userName (alias wins over name) and portraitUri; the robot always gets the fixed
     * drawable and no add row, while other staff get their portrait URL or a generated avatar when
     * it is empty.
     */
    private void updateStaffPortrait(StaffInfo staffInfo) {
        userName = staffInfo.getName();
        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
            userName = staffInfo.getAlias();
        }
        userNameTextView.setText(userName);
        portraitUri = staffInfo.getPortraitUrl();
        if (staffInfo.getUserId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            portraitImageView.setImageResource(R.drawable.qf_ic_file_transfer);
            userPortraitMeImageView.setImageResource(R.drawable.qf_ic_file_transfer);
            llyUserAdd.setVisibility(View.GONE);
        } else {
            llyUserAdd.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(portraitUri)) {
                portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
            }
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitImageView.getContext(), portraitUri, portraitImageView);
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(userPortraitMeImageView.getContext(), portraitUri, userPortraitMeImageView);
        }
    }

    /**
     * Silently ignores a null or empty selection and one larger than the configured group limit;
     * otherwise appends the peer if absent, e.g. [a, b] becomes [a, b, peer], before opening group
     * setup with request code 20.
     */
    private void addMember(ArrayList<String> selectedContacts) {
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            return;
        }
        int maxCount = RongConfigCenter.featureConfig().getGroupMaxLimitCount();
        if (selectedContacts.size() > maxCount) {
            return;
        }
        if (!TextUtils.isEmpty(targetId) && !selectedContacts.contains(targetId)) {
            selectedContacts.add(targetId);
        }
        Intent intent = new Intent(this, SetGroupInfoActivity.class);
        intent.putStringArrayListExtra("groupMembers", selectedContacts);
        ActivityOptions opts =
            ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out);
        startActivityForResult(intent, 20, opts.toBundle());
    }
}
