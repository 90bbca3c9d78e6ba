/*
 * Adds a contact card button that opens a single-contact picker. When a contact is picked, it
 * opens a detail screen that carries the contact and the current conversation.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.contact.ContactCardSinglePickActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;

import io.rong.contactcard.ContactCardPlugin;
import io.rong.contactcard.activities.ContactDetailActivity;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

/**
 * 联系人优化逻辑
 *
 *
 */
public class RceContactCardPlugin extends ContactCardPlugin {

    /**
     * Request code matched in onActivityResult to recognise the picker result.
     */
    private static final int REQUEST_CONTACT = 55;
    /**
     * Context, conversation type and target id are captured in onClick for use when the picker
     * result arrives.
     */
    private Context context;
    private Conversation.ConversationType conversationType;//会话类型
    private String targetId;//目标id

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_contactcard);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_ext_plugin_contactcard);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int requestCode) {
        if(!currentFragment.isAdded())
            return;
        // A repeated fast tap is ignored, keyed on the request code.
        if(KeyBoardUtil.isFastDoubleClick(requestCode+"")) {
            return;
        }
        // The application context is kept so the detail screen can be started after the picker
        // returns.
        context = BaseApplication.getContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();

        Intent intent = new Intent(currentFragment.getActivity(), ContactCardSinglePickActivity.class);
        extension.startActivityForPluginResult(intent, REQUEST_CONTACT, this);

        String userId = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance().onEventVersion2("extension_plugin", userId, "contactcard_send");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CONTACT && resultCode == Activity.RESULT_OK) {
            // Forwards the picked UserInfo together with the conversation type and target id saved
            // in onClick.
            Intent intent = new Intent(context, ContactDetailActivity.class);
            intent.putExtra("contact", (UserInfo) data.getParcelableExtra("contact"));
            intent.putExtra("conversationType", conversationType);
            intent.putExtra("targetId", targetId);
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
