/*
 * Holds one instance of each settings class in static finals, created when the class loads, and
 * returns that same instance on every call. A change made through one accessor is therefore seen
 * by every reader in the process; DefaultConversationListProcessor, for one, reads the
 * gathered-row settings through it. The private constructor means the class is only used through
 * its static methods.
 */
package io.rong.imkit.config;

import io.rong.imkit.notification.NotificationConfig;

/** The kit's settings, one object per area, shared by the whole app. */
public class RongConfigCenter {

    private static final FeatureConfig FEATURE_CONFIG = new FeatureConfig();
    private static final ConversationConfig CONVERSATION_CONFIG = new ConversationConfig();
    private static final ConversationListConfig CONVERSATION_LIST_CONFIG = new ConversationListConfig();
    private static final GatheredConversationConfig GATHERED_CONVERSATION_CONFIG = new GatheredConversationConfig();
    private static final NotificationConfig NOTIFICATION_CONFIG = new NotificationConfig();

    private RongConfigCenter() {
    }

    public static FeatureConfig featureConfig() {
        return FEATURE_CONFIG;
    }

    public static ConversationConfig conversationConfig() {
        return CONVERSATION_CONFIG;
    }

    public static ConversationListConfig conversationListConfig() {
        return CONVERSATION_LIST_CONFIG;
    }

    public static GatheredConversationConfig gatheredConversationConfig() {
        return GATHERED_CONVERSATION_CONFIG;
    }

    public static NotificationConfig notificationConfig() {
        return NOTIFICATION_CONFIG;
    }
}
