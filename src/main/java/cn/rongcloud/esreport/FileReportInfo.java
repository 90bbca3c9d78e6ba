package cn.rongcloud.esreport;

import java.io.Serializable;

/**
 * A file sent or received in a chat, as the usage report (reportSendFileMessage) records it: the
 * operation, the file (name, size, type, hash), the message (type, uid), its sender and the chat.
 */
public class FileReportInfo implements Serializable {
    // 操作类型
    private String operateType;
    private String fileName;
    private long fileSize;
    private String fileType;
    private String hash;
    private String msgType;
    private String msgUId;
    private String fromId;
    private String fromName;
    private String chatType;
    private String chatId;
    private String chatTitle;

    public String getOperateType() {
        return operateType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public String getHash() {
        return hash;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getMsgUId() {
        return msgUId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public String getChatType() {
        return chatType;
    }

    public String getChatId() {
        return chatId;
    }

    public String getChatTitle() {
        return chatTitle;
    }
}
