/*
 * Reads a target id and a conversation type from the launching intent and builds a public-service
 * screen from them: a search entry, a list fragment handed the same id and type as arguments, and
 * a horizontal strip of service tiles. The strip is filled from the services cached in the local
 * database. For each service it clears the unread state, syncs the read status up to that
 * conversation's last sent time, and adds a tile that opens a conversation with the service when
 * tapped. initChat must run after setContentView, because it looks up views in that layout.
 */
package cn.rongcloud.rce.kit.ui.chat.publicService;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.picture.tools.ScreenUtils;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.Locale;

/** 此文件定义了一个名为 PublicServiceMergeActivity 的 Activity 类，用于展示公共服务和聊天界面的集成。
 * 该类负责管理与公共服务相关的UI，包括搜索功能、会话的启动及相关数据的加载。 */
public class PublicServiceMergeActivity extends BaseActivity {
    private String mTargetId;
    private Conversation.ConversationType mConversationType;
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // super.createApp may already have finished the activity; in that case no layout or data
        // is set up.
        if (isFinishing()) {
            return;
        }
        if (getIntent() != null) {
            mTargetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
            String type = getIntent().getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
            // With no type extra the method returns before setContentView, so neither the layout
            // nor the service strip is built.
            if (TextUtils.isEmpty(type)) {
                return;
            }
            // Uppercasing with Locale.US makes the match with the enum constant names independent
            // of the device locale; valueOf throws IllegalArgumentException for a name with no
            // matching constant.
            mConversationType =
                Conversation.ConversationType.valueOf(type.toUpperCase(Locale.US));
        }
        setContentView(R.layout.rce_activity_public_service_chat);
        initChat();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Inflates the shared option-text action bar and wires its own back button and title view
        // rather than the default ones.
        View actionView = actionBar.setActionBar(cn.rongcloud.rce.kit.R.layout.common_actionbar_option_text);
        IconBackgroundView backImageView = actionView.findViewById(cn.rongcloud.rce.kit.R.id.ibtn_back);
        TextView titleTextView = actionView.findViewById(cn.rongcloud.rce.kit.R.id.tv_title);
        titleTextView.setText(cn.rongcloud.rce.kit.R.string.rce_public_service_conversation_title);
        backImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override public void onNoDoubleClick(View view) {
                finish();
                overridePendingTransition(R.anim.dialog_right_in,
                    R.anim.dialog_right_out);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initChat() {
        findViewById(R.id.lly_actionbar_search).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                PublicServiceSearchActivity.startActivity(PublicServiceMergeActivity.this);
            }
        });

        // The fragment is declared in the layout under listFragment. It gets the target id and the
        // conversation type name under the same keys the intent used; if the fragment is absent,
        // no arguments are passed.
        PublicServiceMergeFragment fragment = (PublicServiceMergeFragment)getSupportFragmentManager().findFragmentById(R.id.listFragment);
        if (fragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString(CommonConstant.ConversationConst.TARGET_ID, mTargetId);
            bundle.putString(CommonConstant.ConversationConst.CONVERSATION_TYPE, mConversationType.getName());
            fragment.setArguments(bundle);
        }
        LinearLayout llyPSContainer = findViewById(R.id.lly_public_service_container);
        llyPSContainer.setVisibility(View.VISIBLE);
        updatePublicServiceContainer(llyPSContainer);
    }

    /**
     * Removing all child views first means repeated calls rebuild the strip instead of appending
     * duplicate tiles.
     */
    private void updatePublicServiceContainer(LinearLayout llyPSContainer) {
        llyPSContainer.removeAllViews();
        // Each tile is square, with a side equal to the screen width minus 14dp on each side,
        // divided by 4.5. For example, on a 1080px screen where dp2px(14f) gives 42, (1080 - 84) /
        // 4.5 = 221.3, which rounds to 221px.
        int width = Math.round((ScreenUtils.getScreenWidth(llyPSContainer.getContext()) - DensityUtils.dp2px(14f) * 2) / 4.5f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.gravity = Gravity.CENTER_VERTICAL;
        List<PublicServiceAppInfo> serviceList =  PublicServiceTask.getInstance().getAllPublicServiceAppInfosFromDb();
        // When the cache is empty, a fetch of the service list is triggered, but its result is not
        // used here, so the loop below still iterates over the list read from the database.
        if (serviceList.isEmpty()) {
            PublicServiceTask.getInstance().getPublicServiceAppsList();
        }
        for (final PublicServiceAppInfo serviceInfo : serviceList) {//全部清除未读状态，并同步会话已读状态
            // The unread status is cleared locally with no callback, so a failure here goes
            // unnoticed.
            RongIM.getInstance().clearMessagesUnreadStatus(mConversationType, serviceInfo.getUid(), null);
            // Fetching the conversation is asynchronous. The read-status sync is sent only when
            // the conversation exists, using its sent time as the read point; on error nothing is
            // synced.
            RongIM.getInstance().getConversation(mConversationType, serviceInfo.getUid(), new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    if (conversation != null) {
                        RongIMClient.getInstance().syncConversationReadStatus(mConversationType, serviceInfo.getUid(), conversation.getSentTime(), null);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });
            // Inflated with no parent; the layout params come from addView below.
            View view = getLayoutInflater().inflate(R.layout.item_public_service_profile, null);
            ImageView icon = view.findViewById(R.id.icon);
            TextView name = view.findViewById(R.id.name);
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(icon.getContext(), serviceInfo.getIcon(), icon);
            name.setText(serviceInfo.getName());
            // The service info is stored as the view's tag, so the click handler reads the data
            // back from the clicked view instead of capturing it.
            view.setTag(serviceInfo);
            view.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    PublicServiceAppInfo info = (PublicServiceAppInfo)v.getTag();
                    // The conversation type comes from the intent, not from a fixed value, so the
                    // tiles follow whatever type launched this screen.
                    RongIM.getInstance().startConversation(PublicServiceMergeActivity.this, mConversationType, info.getUid(), info.getName());
                }
            });
            // Every tile shares the same params object, so all tiles get the same width and
            // vertical centering.
            llyPSContainer.addView(view, params);
        }

    }
}
