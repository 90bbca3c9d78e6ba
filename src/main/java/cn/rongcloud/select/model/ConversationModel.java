package cn.rongcloud.select.model;

/**
 * A recent conversation gathered by the conversation picker before it becomes a row model. The
 * picker keeps a list of them but reads no member, so the class carries none.
 */
public class ConversationModel {
}
