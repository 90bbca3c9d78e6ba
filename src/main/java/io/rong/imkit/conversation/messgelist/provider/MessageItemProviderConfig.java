package io.rong.imkit.conversation.messgelist.provider;

/** How a provider's rows look around their content. */
public class MessageItemProviderConfig {
    /** The sender's portrait beside the content. */
    public boolean showPortrait = true;
    /** The row stands in the middle, without portraits (notices). */
    public boolean centerInHorizontal = false;
    /** The spinner while a sent message is on its way. */
    public boolean showProgress = true;
    /** The mark of a failed send, which resends on a tap. */
    public boolean showWarning = true;
    /** Whether the other side has read a sent message. */
    public boolean showReadState = false;
    /** The chat bubble behind the content. */
    public boolean showContentBubble = true;
    /** Whether a summary in a group names the sender before it. */
    public boolean showSummaryWithName = true;
}
