package io.rong.imkit.model.internal;

/**
 * One message found by the cloud message search (/rce-app/search/cloud/message), with its sender.
 */
public class InternaCloudSearchMessageInfo {

    private String msgId;
    /**
     * The message object name, e.g. RC:TxtMsg.
     */
    private String messageType;
    /**
     * The message content JSON.
     */
    private String content;
    private long sendTime;
    private User user;

    public String getMsgId() {
        return msgId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public User getUser() {
        return user;
    }

    public static class User {
        private String id;
        private String name;
        private String portraitUrl;
        /**
         * JSON with the sender's profile extras, e.g. {"sex":1}.
         */
        private String extra;
        /**
         * The UserType value of the sender.
         */
        private int userType;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public String getExtra() {
            return extra;
        }

        public int getUserType() {
            return userType;
        }
    }
}
