/*
 * Shows the detail page for one public service, identified by the targetId the parent chat-detail
 * screen provides. The clear-history and complain entries are hidden. The service info is
 * requested twice. The first callback fills the title, name, avatar and description on the UI
 * thread. The server callback only replaces the stored PublicServiceInfo. openPublicService reads
 * that stored info: it opens the service home page in the in-app web view if one is known, and
 * otherwise closes the screen.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.widget.AsyncImageView;

public class PublicServiceChatDetailActivity extends ChatDetailActivity {

    private TextView tvDetail;
    /**
     * Captured in onCreateActionBar; the first lookup callback uses it to set the title.
     */
    private BaseActivity.ActionBar actionBar;
    /**
     * Written by both lookup callbacks, so whichever arrives last wins; it stays null until one of
     * them delivers a non-null result.
     */
    private PublicServiceInfo publicServiceInfo;

    private TextView userNameTextView;
    private AsyncImageView portraitImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_public_service_chat_detail);

        userNameTextView = (TextView) findViewById(R.id.tv_user_name);
        portraitImageView = (AsyncImageView) findViewById(R.id.userPortrait);
        tvDetail = (TextView) findViewById(R.id.tv_detail);

        findViewById(R.id.clearChatMessage).setVisibility(View.GONE);
        findViewById(R.id.complain).setVisibility(View.GONE);

        // Delivers on the UI thread, so the views can be updated directly. A null result leaves
        // the page empty.
        PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceInfo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceInfo publicServiceInfo) {
                if (publicServiceInfo != null) {
                    PublicServiceChatDetailActivity.this.publicServiceInfo = publicServiceInfo;
                    actionBar.setTitle(PublicServiceChatDetailActivity.this.publicServiceInfo.getName());
                    userNameTextView.setText(PublicServiceChatDetailActivity.this.publicServiceInfo.getName());
                    // Without a portrait URL, the avatar is drawn from the service id and name,
                    // with rc_default_portrait as the default image.
                    if (publicServiceInfo.getPortraitUrl() == null
                            || TextUtils.isEmpty(publicServiceInfo.getPortraitUrl())) {
                        portraitImageView
                                .setAvatar(publicServiceInfo.getId(), publicServiceInfo.getName(), R.drawable.rc_default_portrait);
                    } else {
                        portraitImageView.setAvatar(Uri.parse(publicServiceInfo.getPortraitUrl()));
                    }
                    tvDetail.setText(publicServiceInfo.getDescription());
                }
            }
        });
        // The server result only updates the stored info; the views are not refreshed. On failure
        // the earlier value is kept.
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
    }


    //处理点击事件
    public void openPublicService(View view) {
        // Tapping before any info has loaded, or when the home page URL is empty, just closes the
        // screen.
        if (this.publicServiceInfo != null && !TextUtils.isEmpty(this.publicServiceInfo.getHomePageUrl())) {
            // Same in-app web-view action used elsewhere in the chat UI, limited to this app's
            // package and given the URL under "url".
            Intent intent = new Intent("io.rong.imkit.intent.action.webview");
            intent.setPackage(view.getContext().getPackageName());
            intent.putExtra("url", this.publicServiceInfo.getHomePageUrl());
            view.getContext().startActivity(intent);
        } else {
            finish();
        }
    }

}
