/*
 * Mutable holder pairing a message with its file name, icon, sender and time text.
 */
package cn.rongcloud.rce.kit.ui.chat.model;

import io.rong.imlib.model.Message;

public class FileItemData {
    public String fileName;
    public int fileIconResId;
    public String senderName;
    public String sendTime;
    public String senderId;
    public Message message;
}
