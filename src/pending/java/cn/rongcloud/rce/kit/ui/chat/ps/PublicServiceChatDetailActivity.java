/*
 * Shows details of one public service, reusing ChatDetailActivity's screen setup with the
 * clear-history and complaint entries hidden. createApp requests the service info through
 * PublicServiceTask and, on the UI thread, fills the action bar title, name, portrait and
 * description. A second request to the server only replaces the stored info and updates no views.
 * openPublicService opens the stored home page URL in a web screen, or closes the page when none
 * is known.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.ChatDetailActivity;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;

/**
 * 公众号会话详情页
 */
public class PublicServiceChatDetailActivity extends ChatDetailActivity {

    private PublicServiceInfo publicServiceInfo;
    private TextView userNameTextView;
    private ImageView portraitImageView;
    private TextView tvDetail;
    private BaseActivity.ActionBar actionBar;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_public_service_chat_detail);
        userNameTextView = findViewById(R.id.tv_user_name);
        portraitImageView = findViewById(R.id.userPortrait);
        tvDetail = findViewById(R.id.tv_detail);

        findViewById(R.id.clearChatMessage).setVisibility(View.GONE);
        //公众号不显示投诉入口
        findViewById(R.id.complain).setVisibility(View.GONE);

        // The success callback writes the title through actionBar, which onCreateActionBar stores,
        // so it needs that call to have happened first; a null result leaves the views unfilled.
        PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceInfo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceInfo publicServiceInfo) {
                if (publicServiceInfo != null) {
                    PublicServiceChatDetailActivity.this.publicServiceInfo = publicServiceInfo;
                    actionBar.setTitle(PublicServiceChatDetailActivity.this.publicServiceInfo.getName());
                    userNameTextView.setText(PublicServiceChatDetailActivity.this.publicServiceInfo.getName());
                    String uri = PublicServiceChatDetailActivity.this.publicServiceInfo.getPortraitUrl();
                    // With no portrait URL, a default avatar is generated from the service id and
                    // name.
                    if (TextUtils.isEmpty(uri)) {
                        uri = DefaultPortraitGenerate.generateDefaultAvatar(PublicServiceChatDetailActivity.this.publicServiceInfo.getId(), PublicServiceChatDetailActivity.this.publicServiceInfo.getName(), 0);
                    }
                    GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitImageView.getContext(), uri, portraitImageView);
                    tvDetail.setText(PublicServiceChatDetailActivity.this.publicServiceInfo.getDescription());

                }

            }

        });

        // The server copy only refreshes publicServiceInfo for openPublicService; a failure keeps
        // whatever the first request stored, and the views are not redrawn.
        PublicServiceTask.getInstance().getPublicServiceInfoFromServer(targetId, new Callback<PublicServiceInfo>() {
            @Override
            public void onSuccess(PublicServiceInfo publicServiceInfo) {
                if (publicServiceInfo != null) {
                    PublicServiceChatDetailActivity.this.publicServiceInfo = publicServiceInfo;
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {

            }
        });
        initCommonView();
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        // INVISIBLE rather than GONE hides the option button but keeps its space in the bar.
        actionBar.setOptionVisible(View.INVISIBLE);
    }

    public void openPublicService(View view) {
        // Both a loaded info and a non-empty home page URL are needed; otherwise, including before
        // either request returns, the tap just closes this screen with the right-slide animation.
        if (publicServiceInfo != null && !TextUtils.isEmpty(publicServiceInfo.getHomePageUrl())) {
            RouteUtils.routeToWebActivity(view.getContext(), publicServiceInfo.getHomePageUrl());
        } else {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
    }
}
