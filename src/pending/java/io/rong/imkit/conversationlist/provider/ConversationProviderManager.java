package io.rong.imkit.conversationlist.provider;

import io.rong.imkit.conversationlist.model.BaseUiConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The providers that draw conversation rows. Registered providers (RongIM's
 * registerConversationTemplate) are asked first, in the order they came; the kit's own private and
 * group providers and the plain row come after them.
 */
public class ConversationProviderManager {

    private final List<BaseConversationProvider> registered = new ArrayList<>();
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

    public synchronized void addProvider(BaseConversationProvider provider) {
        if (provider != null && !registered.contains(provider)) {
            registered.add(provider);
        }
    }

    /** All providers in the order they are asked; a provider's index is its row view type. */
    public synchronized List<BaseConversationProvider> getProviders() {
        List<BaseConversationProvider> all = new ArrayList<>(registered);
        all.addAll(defaults);
        return Collections.unmodifiableList(all);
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
