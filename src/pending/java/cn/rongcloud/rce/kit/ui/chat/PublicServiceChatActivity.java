/*
 * Lists the public services the user subscribes to, read from the local database, as a row of
 * square tiles; tapping a tile starts a conversation with that service. The conversation type
 * comes from the last path segment of the intent's data URI, and tiles are shown only for the two
 * public-service types. initChat registers the activity with EventBus and onDestroy unregisters
 * it. While registered, a BackToConversationListEvent finishes the screen. The class also declares
 * an input filter that limits text to a GB18030 byte length.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.PublicServiceTask;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.PublicServiceInfo;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imkit.mention.RongMentionManager;
import io.rong.imkit.picture.tools.ScreenUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class PublicServiceChatActivity extends BaseActivity {

    private LinearLayout llyPublicServiceContainer;
    private Conversation.ConversationType conversationType;
    /**
     * Limit measured in GB18030 bytes, not characters, so one Chinese character usually counts as
     * two.
     */
    private final int MAX_INPUT_LENGTH=25000;
    private final String GB18030="GB18030";

    /**
     * Rejects an edit when the GB18030 byte length of the new text plus the current text outside
     * the replaced range exceeds MAX_INPUT_LENGTH. Returning "" drops the whole insertion; nothing
     * is truncated. Example: 24990 bytes present plus six common Chinese characters (2 bytes
     * each, 12) gives 25002, so the paste is refused. An encoding failure also refuses input.
     */
    InputFilter inputFilter=new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int destLen;
            int sourceLen;
            int ret;
            try {
                // Only the inserted slice source[start, end) is measured, not the whole source
                // sequence.
                sourceLen = source.subSequence(start, end).toString().getBytes(GB18030).length;
                // The text being replaced, dest[dstart, dend), is excluded, because after the edit
                // it is gone. Only what survives on either side of that range is counted.
                destLen = (dest.subSequence(0, dstart).toString()
                        + dest.subSequence(dend, dest.length()).toString()).getBytes(GB18030).length;
                ret = destLen + sourceLen;
                SLog.d("Teams-Log", "tag","String.valueOf(destLen + sourceLen)="+String.valueOf(ret));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }

            if(ret > MAX_INPUT_LENGTH){
                return "";
            }
            // Returning source unchanged accepts the edit as typed.
            return source;
        }
    };

    /**
     * 恢复前清除保存的 fragment 状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the saved fragment state before super.onCreate stops the framework from
        // recreating old fragments when the activity is restored.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        Log.e(TAG, "onCreate: " );
        super.onCreate(savedInstanceState);
        // Layout inflation and EventBus registration are skipped when the activity is already
        // finishing by this point.
        if (!isFinishing()) {
            setContentView(R.layout.rce_activity_public_service_chat);
            initChat();
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_public_service_conversation_title);
        actionBar.setOptionVisible(View.GONE);
    }

    private void initChat() {
        EventBus.getDefault().register(this);

        llyPublicServiceContainer = (LinearLayout) findViewById(R.id.lly_public_service_container);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Enum.valueOf needs the exact constant name, so for example "app_public_service" becomes
        // APP_PUBLIC_SERVICE. An unknown segment throws IllegalArgumentException, and missing data
        // throws a NullPointerException.
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));

        // Any other conversation type only logs an error and leaves the container without tiles.
        switch (conversationType) {
            case APP_PUBLIC_SERVICE:
            case PUBLIC_SERVICE:
                llyPublicServiceContainer.setVisibility(View.VISIBLE);
                updatePublicServiceContainer(llyPublicServiceContainer);
                break;
            default:
                SLog.e("Teams-Log", TAG, "conversation type error");
                break;
        }
    }

    private void updatePublicServiceContainer(LinearLayout container) {
        // Clears old tiles first, so calling this again rebuilds the row instead of appending
        // duplicates.
        container.removeAllViews();

        List<PublicServiceInfo> publicServiceInfoList = PublicServiceTask.getInstance().getPublicServiceSubscriptionsListFromDb();

        int gridWidth = ScreenUtils.getScreenWidth(container.getContext());
        // Leaves a 14dp margin on each side and fits four and a half tiles in the remaining width.
        // Example: a 1080 px screen at density 3 gives dp2px(14) = 42, so (1080 − 84) / 4.5 =
        // 221.3, rounded to 221 px square.
        gridWidth = Math.round((gridWidth - DensityUtils.dp2px(14f) * 2) / 4.5f);
        // A single params object is shared by every tile; changing it later would resize all of
        // them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridWidth, gridWidth);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        for (PublicServiceInfo publicServiceInfo : publicServiceInfoList) {
            // Marks each listed service's conversation as read as a side effect of building its
            // tile.
            RongIM.getInstance().clearMessagesUnreadStatus(conversationType, publicServiceInfo.getId(), null);

            // Inflated without a parent, so the root's own layout params are dropped; the size
            // comes only from the params passed to addView.
            View publicServiceInfoContainer = getLayoutInflater().inflate(R.layout.item_public_service_profile, null);
            AsyncImageView icon = (AsyncImageView) publicServiceInfoContainer.findViewById(R.id.icon);
            TextView name = (TextView) publicServiceInfoContainer.findViewById(R.id.name);
            if (publicServiceInfo.getPortraitUrl() != null) {
                icon.setAvatar(Uri.parse(publicServiceInfo.getPortraitUrl()));
            }
            name.setText(publicServiceInfo.getName());
            // The tile carries its PublicServiceInfo as a tag, so the click handler reads the
            // service from the clicked view rather than from the loop variable.
            publicServiceInfoContainer.setTag(publicServiceInfo);
            publicServiceInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PublicServiceInfo publicServiceInfo = (PublicServiceInfo) v.getTag();
                    RongIM.getInstance().startConversation(PublicServiceChatActivity.this, conversationType, publicServiceInfo.getId(), publicServiceInfo.getName());
                }
            });

            container.addView(publicServiceInfoContainer, layoutParams);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaches the mention-input and typing-status listeners whenever the screen leaves the
        // foreground.
        RongMentionManager.getInstance().setMentionedInputListener(null);
        RongIMClient client = IMTask.IMLibApi;
        RongIMClient.setTypingStatusListener(null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, balancing the registration made in initChat.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The onEventMainThread name is how this EventBus delivers the event on the main thread. The
     * isFinishing check avoids a second finish call.
     */
    public void onEventMainThread(RouterEvent.BackToConversationListEvent e) {
        if (!isFinishing()) {
            finish();
        }
    }
}
