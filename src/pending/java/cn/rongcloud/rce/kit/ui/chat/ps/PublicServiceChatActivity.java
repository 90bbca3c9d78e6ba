/*
 * Shows the public-service chat screen: a chat fragment for the target named in the launching
 * intent, a search entry, and a row built from the subscription list read from the local database.
 * createApp reads the target id, title and conversation type from the intent and only then builds
 * the layout, so initChat depends on mConversationType being set. Building the row also marks each
 * listed service's conversation read and syncs that read state, and tapping an item opens a
 * conversation with that service. inputFilter rejects insertions that would push text past a
 * GB18030 byte budget.
 */
package cn.rongcloud.rce.kit.ui.chat.ps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamsui.kit.ChatAvatarTitleBar;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RongIM;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.imkit.picture.tools.ScreenUtils;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * 公众号聊天，一个公众号一个chat activity
 */
public class PublicServiceChatActivity extends BaseActivity {
    private LinearLayout llyPublicServiceContainer;
    private PublicServiceChatFragment chatFragment;
    private String mTargetId;
    private Conversation.ConversationType mConversationType;

    /**
     * This is a byte budget, not a character count: inputFilter measures text in GB18030, where a
     * Chinese character takes two bytes and an ASCII character one.
     */
    private final int MAX_INPUT_LENGTH = 25 * 1000;
    private final String GB18030 = "GB18030";
    private View llyActionbarSearch;
    private String mTitle;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // The base class may already have finished the activity during super.createApp, in which
        // case building views would be wasted.
        if (isFinishing()) {
            return;
        }
        if (getIntent() != null) {
            mTargetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mTitle = bundle.getString(CommonConstant.ConversationConst.TITLE);
            }
            String type = getIntent().getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
            // Without a type the method returns before setContentView, leaving the screen empty;
            // continuing would pass a null type to initChat, which calls getName on it.
            if (TextUtils.isEmpty(type)) {
                return;
            }
            // Upper-casing with Locale.US lets a lower-case extra match the enum constant name
            // whatever the device locale; a name matching no constant makes valueOf throw
            // IllegalArgumentException.
            mConversationType = Conversation.ConversationType.valueOf(type.toUpperCase(Locale.US));
        }
        setContentView(R.layout.rce_activity_public_service_chat);
        initChat();
    }

    /**
     * 使用自定义的标题栏，显示公众号头像和标题。
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);

        // The custom title bar shows a fixed public-service icon and string title, not the TITLE
        // extra read in createApp.
        View view = actionBar.setActionBar(R.layout.rce_actionbar_chat);

        ChatAvatarTitleBar titleChatBar = view.findViewById(R.id.titlebar_chat);
        Uri uri = DefaultPortraitGenerate.getDrawableUri(
                PublicServiceChatActivity.this, R.drawable.rce_ic_app_public_service);
        titleChatBar.setUserInfo(getString(R.string.rce_public_service_conversation_title), "",
                uri);

        // Back closes the screen and plays the right-slide animation pair in place of the default
        // transition.
        titleChatBar.setOptionBackClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
                overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
            }
        });
        titleChatBar.updateRightOptions();
        titleChatBar.setTvTitleText(R.string.rce_public_service_conversation_title);


    }

    private void initChat() {

        llyActionbarSearch = findViewById(R.id.lly_actionbar_search);
        llyActionbarSearch.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //点击搜索
                PublicServiceSearchActivity.startActivity(PublicServiceChatActivity.this);
            }
        });

        // The fragment is looked up from the layout by id after setContentView; its arguments
        // carry the target id and the conversation type as its name string, the same form
        // createApp parses back.
        chatFragment = (PublicServiceChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragment);

        Bundle args = new Bundle();
        args.putString(CommonConstant.ConversationConst.TARGET_ID, mTargetId);
        args.putString(CommonConstant.ConversationConst.CONVERSATION_TYPE, mConversationType.getName());
        chatFragment.setArguments(args);

        llyPublicServiceContainer = findViewById(R.id.lly_public_service_container);
        llyPublicServiceContainer.setVisibility(View.VISIBLE);
        updatePublicServiceContainer(llyPublicServiceContainer);
    }


    private void updatePublicServiceContainer(LinearLayout linearLayout) {
        // Clearing first keeps a repeated call from stacking duplicate items.
        linearLayout.removeAllViews();
        int screenWidth = ScreenUtils.getScreenWidth(linearLayout.getContext());
        int padding = DensityUtils.dp2px(14);
        // Each square item is sized so four and a half fit across the screen minus 14dp on each
        // side; on a 1080px screen where 14dp is 42px, (1080 - 84) / 4.5 = 221.3, rounded to
        // 221px.
        int width = Math.round((screenWidth - padding * 2) / 4.5f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.gravity = Gravity.CENTER_VERTICAL;
        List<PublicServiceInfo> infos = PublicServiceTask.getInstance().getPublicServiceSubscriptionsListFromDb();
        for (PublicServiceInfo info : infos) {
            // Every listed service is marked read locally, then its read position is synced up to
            // the conversation's last sent time; failures in either step are ignored.
            RongIM.getInstance().clearMessagesUnreadStatus(mConversationType, info.getId(), null);
            RongIM.getInstance().getConversation(mConversationType, info.getId(), new RongIMClient.ResultCallback<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    if (conversation != null) {
                        RongIMClient.getInstance().syncConversationReadStatus(mConversationType, info.getId(), conversation.getSentTime(), null);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {

                }
            });

            // Inflated without a parent, so the item's size comes only from the params passed to
            // addView.
            View itemView = getLayoutInflater().inflate(R.layout.item_public_service_profile, null);
            ImageView iconImageView = itemView.findViewById(R.id.icon);
            TextView nameTextView = itemView.findViewById(R.id.name);
            GlideKitImageEngine.getInstance().loadCirclePortraitImage(iconImageView.getContext(), info.getPortraitUrl(), iconImageView);
            nameTextView.setText(info.getName());
            // The tag carries the service to the click handler, which reads it back from the
            // clicked view rather than from the loop variable.
            itemView.setTag(info);
            itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    PublicServiceInfo info = (PublicServiceInfo) v.getTag();
                    RongIM.getInstance().startConversation(PublicServiceChatActivity.this, mConversationType, info.getId(), info.getName());
                }
            });
            linearLayout.addView(itemView, params);
        }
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
    protected void onPause() {
        super.onPause();
        // Both listeners are held statically or by a singleton, so clearing them on pause stops
        // their callbacks reaching this screen while it is not in front.
        RongMentionManager.getInstance().setMentionedInputListener(null);
        RongIMClient.setTypingStatusListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If the existing text plus the inserted text exceeds MAX_INPUT_LENGTH GB18030 bytes, the
     * whole insertion is rejected; it is never truncated. The replaced range of dest is not counted. For
     * example, 24990 bytes already present plus six Chinese characters (12 bytes) gives 25002,
     * which is rejected.
     */
    InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            try {

                // The text kept around the replaced range, dest[0, dstart) and dest[dend, length),
                // is measured together, so replacing a selection frees its bytes before the new
                // text is counted.
                int destLen = (dest.subSequence(0, dstart).toString()
                        + dest.subSequence(dend, dest.length()).toString()).getBytes(GB18030).length;
                int sourceLen = source.subSequence(start, end).toString().getBytes(GB18030).length;
                SLog.d("tag", "String.valueOf(destLen + sourceLen)=" + String.valueOf(destLen + sourceLen));
                if (destLen + sourceLen > MAX_INPUT_LENGTH) {
                    return "";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the encoding is unavailable, the insertion is rejected rather than allowed
                // through unmeasured.
                return "";
            }
            return source;

        }
    };

    /**
     * 重写此方法，不再使用默认的AppBarLayout
     */
    @Override
    protected boolean hasAppBarLayout() {
        return false;
    }
}
