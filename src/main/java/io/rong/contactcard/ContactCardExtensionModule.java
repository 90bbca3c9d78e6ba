package io.rong.contactcard;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import io.rong.imkit.conversation.extension.IExtensionModule;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.message.ContactMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact-card module of the input panel. It is made with the app's three hooks: how a contact
 * is picked, where card info comes from, and what a tap on a card does; the last one made is the
 * one the plugin and the card rows use. Private and group chats get the contact-card plugin.
 */
public class ContactCardExtensionModule implements IExtensionModule {

    /**
     * Opens the app's contact picker for the plugin; the pick must come back through
     * extension.startActivityForPluginResult with requestCode.
     */
    public interface IContactCardSelectListProvider {
        void onContactPluginClick(int requestCode, Fragment currentFragment, RongExtension extension,
                                  IPluginModule pluginModule);
    }

    /**
     * A contact card in a conversation was tapped.
     */
    public interface IContactCardClickListener {
        void onContactCardClick(View view, ContactMessage content);
    }

    private static ContactCardExtensionModule current;

    private final IContactCardSelectListProvider selectListProvider;
    private final IContactCardInfoProvider infoProvider;
    private final IContactCardClickListener clickListener;

    public ContactCardExtensionModule(IContactCardSelectListProvider selectListProvider,
                                      IContactCardInfoProvider infoProvider,
                                      IContactCardClickListener clickListener) {
        this.selectListProvider = selectListProvider;
        this.infoProvider = infoProvider;
        this.clickListener = clickListener;
        current = this;
    }

    /**
     * The module made last, or null when none was made.
     */
    public static ContactCardExtensionModule getCurrent() {
        return current;
    }

    public IContactCardSelectListProvider getSelectListProvider() {
        return selectListProvider;
    }

    public IContactCardInfoProvider getInfoProvider() {
        return infoProvider;
    }

    public IContactCardClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public void onInit(Context context, String appKey) {
        RongIMClient.registerMessageType(ContactMessage.class);
    }

    @Override
    public void onAttachedToExtension(Fragment fragment, RongExtension extension) {
    }

    @Override
    public void onDetachedFromExtension() {
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> pluginModules = new ArrayList<>();
        if (conversationType == Conversation.ConversationType.PRIVATE
                || conversationType == Conversation.ConversationType.GROUP) {
            pluginModules.add(new ContactCardPlugin());
        }
        return pluginModules;
    }
}
