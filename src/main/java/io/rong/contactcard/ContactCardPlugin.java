package io.rong.contactcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.rong.contactcard.activities.ContactDetailActivity;
import io.rong.imkit.R;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

/**
 * The contact-card entry of the input panel. A tap opens the app's contact picker (the
 * ContactCardExtensionModule's select hook); the picked contact ("contact", a UserInfo, in the
 * result) opens ContactDetailActivity, where the card is confirmed and sent to this conversation.
 */
public class ContactCardPlugin implements IPluginModule {

    private static final int REQUEST_CONTACT = 55;

    private Context context;
    private Conversation.ConversationType conversationType;
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_contactcard);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_ext_plugin_contactcard);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        if (currentFragment.getActivity() == null) {
            return;
        }
        context = currentFragment.getActivity().getApplicationContext();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        ContactCardExtensionModule module = ContactCardExtensionModule.getCurrent();
        if (module != null && module.getSelectListProvider() != null) {
            module.getSelectListProvider().onContactPluginClick(REQUEST_CONTACT, currentFragment, extension, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CONTACT || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        UserInfo contact = data.getParcelableExtra("contact");
        if (contact == null) {
            return;
        }
        Intent intent = new Intent(context, ContactDetailActivity.class);
        intent.putExtra("contact", contact);
        intent.putExtra("conversationType", conversationType);
        intent.putExtra("targetId", targetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
