package io.rong.imkit.config;

import io.rong.imkit.conversationlist.provider.BaseConversationProvider;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/** Settings of the conversation list: its row providers and which conversations it lists or gathers. */
public class ConversationListConfig {

    private final List<BaseConversationProvider> providers = new ArrayList<>();
    private DataProcessor<Conversation> dataProcessor = new DefaultConversationListProcessor();
    private ConversationListBehaviorListener behaviorListener;

    /** Adds a row provider; a provider added later goes before the earlier ones. */
    public void addProvider(BaseConversationProvider provider) {
        if (provider != null) {
            providers.add(0, provider);
        }
    }

    public List<BaseConversationProvider> getProviders() {
        return providers;
    }

    public DataProcessor<Conversation> getDataProcessor() {
        return dataProcessor;
    }

    public void setDataProcessor(DataProcessor<Conversation> dataProcessor) {
        this.dataProcessor = dataProcessor;
    }

    public ConversationListBehaviorListener getListener() {
        return behaviorListener;
    }

    public void setBehaviorListener(ConversationListBehaviorListener behaviorListener) {
        this.behaviorListener = behaviorListener;
    }
}
