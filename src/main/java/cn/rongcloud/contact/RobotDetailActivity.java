/*
 * Detail screen for a robot user whose id arrives in the intent, with a button that opens a
 * private conversation with it. The send button works as soon as the screen is created. The rest
 * of the views are bound only after FriendTask returns the file transfer helper info, whose
 * portrait URL is used. The title and description are filled in only when the id matches the file
 * transfer robot id; otherwise the name is blank and the description is hidden.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.model.Conversation;

public class RobotDetailActivity extends BaseActivity {

    private String portrait;
    /**
     * Starts empty and is also passed as the conversation title, so a robot other than file
     * transfer opens its chat with an empty title.
     */
    private String title = "";
    private String description = "";
    private String userId;

    private ImageView portraitView;
    private TextView nameView;
    private TextView descriptionView;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_robot_detail_info);

         userId = getIntent().getStringExtra(CommonConstant.ContactConst.USER_ID);

        // Wired before the info request returns, so sending works even if that request never
        // succeeds; initViews sets the same listener again later.
        findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                IMTask.IMKitApi.startConversation(RobotDetailActivity.this, Conversation.ConversationType.PRIVATE, userId, title);
                finish();
            }
        });

        // Views are filled only from this success callback, so on failure the screen keeps its
        // layout defaults.
        FriendTask.getInstance().getFileTransferHelperInfo(new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(UserBasicInfo robotInfo) {
                portrait = robotInfo.getPortraitUrl();
                initViews();
            }
        });
    }

    private void initViews() {
        portraitView = findViewById(R.id.img_portrait);
        nameView = findViewById(R.id.tv_name);
        descriptionView = findViewById(R.id.tv_detail);
        Button sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                IMTask.IMKitApi.startConversation(RobotDetailActivity.this, Conversation.ConversationType.PRIVATE, userId, title);
                finish();
            }
        });
        initVariables();
        updateViews();
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setActionBar(R.layout.rce_actionbar_option_text).findViewById(R.id.imgbtn_custom_nav_back).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    private void initVariables() {
        // Only the configured file transfer robot gets a title and description; any other id
        // leaves both empty.
        if (userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
            title = getResources().getString(R.string.rce_file_transfer);
            description = getResources().getString(R.string.rce_file_transfer_description);
        }
    }

    private void updateViews() {
        // The file transfer drawable is passed together with the portrait URL loaded from the
        // helper info.
        GlideKitImageEngine.getInstance().loadImage(portraitView.getContext(), portrait, R.drawable.qf_ic_file_transfer, portraitView);

        nameView.setText(title);

        // An empty description hides its view instead of leaving an empty line.
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }
}
