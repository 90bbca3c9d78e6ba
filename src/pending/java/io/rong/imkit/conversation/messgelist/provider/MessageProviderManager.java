package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.feature.publicservice.provider.PublicServiceMultiRichContentMessageProvider;
import io.rong.imkit.feature.publicservice.provider.PublicServiceRichContentMessageProvider;
import io.rong.imkit.feature.reference.ReferenceMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The providers that draw message rows and give message summaries. The app's providers
 * (RongIM's registerMessageTemplate) are asked first, in the order they came; the kit's providers
 * of the SDK's message types come after them, and the row for unknown messages last.
 */
public class MessageProviderManager {

    private final List<IMessageProvider<?>> registered = new ArrayList<>();
    private final List<IMessageProvider<?>> defaults = new ArrayList<>();
    private final UnknownMessageItemProvider unknownProvider = new UnknownMessageItemProvider();

    private static class Holder {
        private static final MessageProviderManager INSTANCE = new MessageProviderManager();
    }

    public static MessageProviderManager getInstance() {
        return Holder.INSTANCE;
    }

    private MessageProviderManager() {
        defaults.add(new TextMessageItemProvider());
        defaults.add(new ImageMessageItemProvider());
        defaults.add(new GIFMessageItemProvider());
        defaults.add(new FileMessageItemProvider());
        defaults.add(new VoiceMessageItemProvider());
        defaults.add(new SightMessageItemProvider());
        defaults.add(new LocationMessageItemProvider());
        defaults.add(new RichContentMessageItemProvider());
        defaults.add(new CombineMessageItemProvider());
        defaults.add(new RecallNotificationMessageItemProvider());
        defaults.add(new ReferenceMessageItemProvider());
        defaults.add(new PublicServiceRichContentMessageProvider());
        defaults.add(new PublicServiceMultiRichContentMessageProvider());
        defaults.add(unknownProvider);
    }

    public synchronized void addProvider(IMessageProvider<?> provider) {
        if (provider != null && !registered.contains(provider)) {
            registered.add(provider);
        }
    }

    /** All providers in the order they are asked; a provider's index is its row view type. */
    public synchronized List<IMessageProvider<?>> getProviders() {
        List<IMessageProvider<?>> all = new ArrayList<>(registered);
        all.addAll(defaults);
        return Collections.unmodifiableList(all);
    }

    public IMessageProvider<?> getProvider(UiMessage uiMessage) {
        for (IMessageProvider<?> provider : getProviders()) {
            if (provider.isItemViewType(uiMessage)) {
                return provider;
            }
        }
        return unknownProvider;
    }

    /** The provider that summarizes the content, or null. */
    public IMessageProvider<?> getSummaryProvider(MessageContent content) {
        if (content == null) {
            return null;
        }
        for (IMessageProvider<?> provider : getProviders()) {
            if (provider != unknownProvider && provider.isSummaryType(content)) {
                return provider;
            }
        }
        return null;
    }

    /** The one-line summary of a message content ("[图片]", the text, …); empty when none knows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Spannable getMessageSummary(Context context, MessageContent content) {
        IMessageProvider provider = getSummaryProvider(content);
        if (provider == null) {
            return new SpannableString("");
        }
        Spannable summary = provider.getSummarySpannable(context, content);
        return summary == null ? new SpannableString("") : summary;
    }
}
