/*
 * Callbacks asking whether the chat is a robot private chat and whether sending passes its check.
 */
package io.rong.imkit.conversation.extension;

public interface OnSendMessageCheckListener {
    boolean isRobotPrivateChat();
    boolean isCanSendMessageCheck();
}
