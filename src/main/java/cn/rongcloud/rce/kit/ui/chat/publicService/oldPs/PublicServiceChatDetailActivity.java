/*
 * Shows the detail screen of a public service conversation, built on top of ChatDetailActivity.
 * createApp swaps in its own layout and hides the clear-history and complain entries. It then
 * starts two lookups for targetId. The cached lookup fills the action bar title, name, portrait
 * and description on the UI thread. The server lookup only replaces the stored publicServiceInfo
 * and leaves the views alone. The action bar used for the title is the one captured in
 * onCreateActionBar.
 */
package cn.rongcloud.rce.kit.ui.chat.publicService.oldPs;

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
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

public class PublicServiceChatDetailActivity extends ChatDetailActivity {
    private TextView userNameTextView;
    private ImageView portraitImageView;
    private PublicServiceAppInfo publicServiceInfo;
    private BaseActivity.ActionBar actionBar;
    private TextView tvDetail;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_public_service_chat_detail);
        userNameTextView = findViewById(R.id.tv_user_name);
        portraitImageView = findViewById(R.id.userPortrait);
        tvDetail = findViewById(R.id.tv_detail);
        // Both entries from the shared layout are hidden, so this screen offers neither clearing
        // history nor complaining.
        findViewById(R.id.clearChatMessage).setVisibility(View.GONE);
        findViewById(R.id.complain).setVisibility(View.GONE);
        PublicServiceTask.getInstance().getPublicServiceInfo(targetId, new SimpleResultCallback<PublicServiceAppInfo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceAppInfo data) {
                if (data != null) {
                    publicServiceInfo = data;
                    actionBar.setTitle(publicServiceInfo.getName());
                    userNameTextView.setText(publicServiceInfo.getName());
                    String portraitUrl = publicServiceInfo.getIcon();
                    // A service with no icon URL gets a default avatar generated from its uid and
                    // name, so the portrait load never receives an empty URL.
                    if (TextUtils.isEmpty(portraitUrl)) {
                        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(publicServiceInfo.getUid(), publicServiceInfo.getName(), 0);
                    }
                    GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitImageView.getContext(), portraitUrl, portraitImageView);
                    tvDetail.setText(publicServiceInfo.getDescription());
                }
            }
        });

        // Fetches fresh info from the server. On success it only overwrites the field, so the
        // views keep what the cached callback set. Failures are ignored.
        PublicServiceTask.getInstance().getPublicServiceInfoFromServer(targetId, new Callback<PublicServiceAppInfo>() {
            @Override
            public void onSuccess(PublicServiceAppInfo data) {
                if (data != null) {
                    publicServiceInfo = data;
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
            }
        });
        initCommonView();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        this.actionBar = actionBar;
        // INVISIBLE hides the option button but keeps its space in the layout.
        actionBar.setOptionVisible(View.INVISIBLE);
    }

    /**
     * Click handler that closes this screen and plays the right-in and right-out transition.
     */
    public void openPublicService(View view) {
        finish();
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
    }
}
