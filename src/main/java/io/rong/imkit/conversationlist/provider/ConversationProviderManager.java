package io.rong.imkit.conversationlist.provider;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversationlist.model.BaseUiConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Which provider draws a conversation row. The app's providers (RongIM's
 * registerConversationTemplate, kept by the conversation list config) are asked first; the kit's
 * private and group providers and the plain row come after them.
 */
public class ConversationProviderManager {

    private final List<BaseConversationProvider> defaults = new ArrayList<>();

    private static class Holder {
        private static final ConversationProviderManager INSTANCE = new ConversationProviderManager();
    }

    public static ConversationProviderManager getInstance() {
        return Holder.INSTANCE;
    }

    private ConversationProviderManager() {
        defaults.add(new PrivateConversationProvider());
        defaults.add(new GroupConversationProvider());
        defaults.add(new BaseConversationProvider());
    }

    /** All providers in the order they are asked; a provider's index is its row view type. */
    public List<BaseConversationProvider> getProviders() {
        List<BaseConversationProvider> all = new ArrayList<>(RongConfigCenter.conversationListConfig().getProviders());
        all.addAll(defaults);
        return all;
    }

    public BaseConversationProvider getProvider(BaseUiConversation conversation) {
        for (BaseConversationProvider provider : getProviders()) {
            if (provider.isItemViewType(conversation)) {
                return provider;
            }
        }
        return defaults.get(defaults.size() - 1);
    }
}
