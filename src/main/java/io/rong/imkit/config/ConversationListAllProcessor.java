/*
 * Uses the default conversation list processing as inherited and adds no filtering of its own.
 */
package io.rong.imkit.config;

public class ConversationListAllProcessor extends DefaultConversationListProcessor {
}
