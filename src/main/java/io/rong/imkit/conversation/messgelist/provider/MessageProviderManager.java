package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.feature.publicservice.provider.PublicServiceMultiRichContentMessageProvider;
import io.rong.imkit.feature.publicservice.provider.PublicServiceRichContentMessageProvider;
import io.rong.imkit.feature.reference.ReferenceMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Which provider draws a message row and summarizes a content. The app's providers (RongIM's
 * registerMessageTemplate, kept by the conversation config, the latest first) are asked first; the
 * kit's providers of the SDK's message types come after them, and the row for unknown messages
 * last.
 */
public class MessageProviderManager {

    private final List<BaseMessageItemProvider<? extends MessageContent>> defaults = new ArrayList<>();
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

    /** All providers in the order they are asked; a provider's index is its row view type. */
    public List<BaseMessageItemProvider<? extends MessageContent>> getProviders() {
        List<BaseMessageItemProvider<? extends MessageContent>> all =
                new ArrayList<>(RongConfigCenter.conversationConfig().getMessageListProvider());
        all.addAll(defaults);
        return all;
    }

    public BaseMessageItemProvider<? extends MessageContent> getProvider(UiMessage uiMessage) {
        for (BaseMessageItemProvider<? extends MessageContent> provider : getProviders()) {
            if (provider.isItemViewType(uiMessage)) {
                return provider;
            }
        }
        return unknownProvider;
    }

    /** The provider that summarizes the content, or null. */
    public BaseMessageItemProvider<? extends MessageContent> getSummaryProvider(MessageContent content) {
        if (content == null) {
            return null;
        }
        for (BaseMessageItemProvider<? extends MessageContent> provider : getProviders()) {
            if (provider != unknownProvider && provider.isSummaryType(content)) {
                return provider;
            }
        }
        return null;
    }

    /** The one-line summary of a message content ("[图片]", the text, …); empty when none knows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Spannable getMessageSummary(Context context, MessageContent content) {
        BaseMessageItemProvider provider = getSummaryProvider(content);
        if (provider == null) {
            return new SpannableString("");
        }
        Spannable summary = provider.getSummarySpannable(context, content);
        return summary == null ? new SpannableString("") : summary;
    }
}
