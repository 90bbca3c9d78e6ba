/*
 * Shows a group's information screen: its name, its portrait, and entries for editing the name and
 * description and for opening the group QR code. Group data comes from the GROUP_INFO parcelable
 * and the TARGET_ID extra of the starting intent. initView must run before initData, because
 * initData writes into the views that initView finds. Clicks on all four items land in
 * onNoDoubleClick, which starts the edit screens or the QR screen with the cached name, id,
 * portrait and member count.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.group.ChangeGroupDescribeActivity;
import cn.rongcloud.group.ChangeGroupNameActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusImageView;

import com.brivario.teams.qrcode.QRCodeGenerateActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;
import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;

/**
 * 群信息页面
 */
public class GroupInformationActivity extends BaseActivity implements NoDoubleClickListener {
    private TextView tvGroupNameSpecific;
    private ListItemTextView itemGroupPhoto;
    private ListItemTextView itemGroupName;
    private ListItemTextView itemGroupDescribe;
    private ListItemTextView itemGroupQrCode;
    /**
     * These values are copied from mGroupInfo in initData. Without group info in the intent they
     * stay null or 0, so the name text is empty and no portrait loads.
     */
    private String groupPortraitUrl;
    private String groupName;
    private int memberCount;
    private String targetId;
    private GroupInfo mGroupInfo;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_group_information);
        initView();
        initData();

    }

    private void initData() {
        if (getIntent() != null) {
            mGroupInfo = getIntent().getParcelableExtra(CommonConstant.ConversationConst.GROUP_INFO);
            targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
            if (null != mGroupInfo) {
                groupName = mGroupInfo.getName();
                memberCount = mGroupInfo.getMemberCnt();
                groupPortraitUrl = mGroupInfo.getPortraitUrl();
            }
        }
        // Runs even when no group info was passed, so the views are still set up, with empty
        // values.
        updateView();
        updatePortrait(groupPortraitUrl);
    }

    private void updateView() {
        tvGroupNameSpecific.setText(groupName);
        // The QR item always shows the group QR icon in its image slot.
        itemGroupQrCode.setImageShow(View.VISIBLE);
        itemGroupQrCode.getImageShow().setImageResource(R.drawable.qf_ic_chat_details_group_qrcode);
    }

    /* ****************************************************************************************************************
     ******************************************************** ActionBar *********************************************
     ****************************************************************************************************************/
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The action bar's option area is hidden; only the title is set.
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(getResources().getString(R.string.rce_group_chat_information_title));
    }

    private void initView() {
        itemGroupPhoto = findViewById(R.id.tv_group_photo);
        tvGroupNameSpecific = findViewById(R.id.tv_group_name_specific);
        itemGroupName = findViewById(R.id.tv_group_name);
        itemGroupDescribe = findViewById(R.id.tv_group_describe);
        itemGroupQrCode = findViewById(R.id.tv_group_qr_code);
        itemGroupPhoto.setOnClickListener(this);
        itemGroupName.setOnClickListener(this);
        itemGroupDescribe.setOnClickListener(this);
        itemGroupQrCode.setOnClickListener(this);
    }

    @Override
    public void onNoDoubleClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_group_photo) {

        } else if (i == R.id.tv_group_name) {
            Intent newGroupNameIntent = new Intent(GroupInformationActivity.this, ChangeGroupNameActivity.class);
            newGroupNameIntent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, groupName);
            newGroupNameIntent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
            // Name and description edits both start for a result with request code 31 and a
            // right-slide animation, carrying the current group name and group id.
            startActivityForResult(newGroupNameIntent,
                    31,
                    ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
        } else if (i == R.id.tv_group_describe) {
            Intent intent = new Intent(GroupInformationActivity.this, ChangeGroupDescribeActivity.class);
            intent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, groupName);
            intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
            startActivityForResult(intent,
                    31,
                    ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
        } else if (i == R.id.tv_group_qr_code) {
            // The QR screen opens when the group info is missing, when the current user is the
            // group's manager, or when the manager-only check reports false. A non-manager in a
            // group where that check is true gets no response to the tap.
            if (null == mGroupInfo
                    || mGroupInfo.getManagerId().equals(IMTask.IMKitApi.getCurrentUserId())
                    || !GroupTask.getInstance().checkIfManagerOnlyEnabled(mGroupInfo)) {
                Intent newIntent = new Intent(GroupInformationActivity.this, QRCodeGenerateActivity.class);
                newIntent.putExtra(CommonConstant.QRConst.QR_CODE_TYPE, String.valueOf(QRCodeManager.QRCodeType.GROUP));
                newIntent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, groupName);
                // The member count is passed only for CUSTOM groups that shouldGroupFilter does
                // not exclude; otherwise the extra is left out.
                if (null != mGroupInfo && mGroupInfo.getType() == GroupType.CUSTOM
                        && !CommonExtendDataUtil.getInstance().shouldGroupFilter(mGroupInfo.getId())) {
                    newIntent.putExtra(CommonConstant.ConversationConst.GROUP_MEMBER_SIZE, memberCount);
                }
                newIntent.putExtra(CommonConstant.ConversationConst.GROUP_PORTRAIT, groupPortraitUrl);
                newIntent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
                startActivity(newIntent,
                        ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
            }
        }
    }

    private void updatePortrait(String portraitUrl) {
        // The portrait slot is made visible first, so with an empty URL it stays shown but no
        // image is loaded into it.
        itemGroupPhoto.setImagePortrait(View.VISIBLE);
        if (!TextUtils.isEmpty(portraitUrl)) {
            RadiusImageView ivPortrait = itemGroupPhoto.getIvPortrait();
            if (ivPortrait != null) {
                GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(this, portraitUrl, ivPortrait);
            }
        }
    }
}
