/*
 * Models the comment list of one article as it is parsed: the top level holds the two comment
 * lists and flags, each CommentInfo holds its replies, and CommentTitle is a plain label row built
 * locally. Fields read from the reply are ordinary mutable properties with no checks.
 */
package io.rong.imkit.model.response;

import io.rong.imkit.model.StaffInfo;

import java.util.List;

/**
 * An article's comments as the server returns them: the current user's own comments, all comments,
 * whether the user manages the public service (may top and delete any comment) and the article id.
 */
public class PublicServiceCommentListRepo {
    private int logId;
    private boolean managerStatus;
    /**
     * Either list stays null when the reply omits it, so callers must check before iterating.
     */
    private List<CommentInfo> myCommentList;
    private List<CommentInfo> totalCommentList;

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public boolean isManagerStatus() {
        return managerStatus;
    }

    public void setManagerStatus(boolean managerStatus) {
        this.managerStatus = managerStatus;
    }

    public List<CommentInfo> getMyCommentList() {
        return myCommentList;
    }

    public void setMyCommentList(List<CommentInfo> myCommentList) {
        this.myCommentList = myCommentList;
    }

    public List<CommentInfo> getTotalCommentList() {
        return totalCommentList;
    }

    public void setTotalCommentList(List<CommentInfo> totalCommentList) {
        this.totalCommentList = totalCommentList;
    }

    /** A section title row of the comment list. */
    public static class CommentTitle {
        /**
         * Final with no setter, so a title row is fixed once built.
         */
        private final String content;

        public CommentTitle(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    /** A first-level comment; staffInfo and me are filled by the screen, not by the server. */
    public static class CommentInfo {
        private int id;
        private String creator;
        private String content;
        private long createDt;
        /**
         * likeNum and likeFlag are independent fields; changing one does not update the other, so
         * a like toggle must set both.
         */
        private int likeNum;
        private boolean likeFlag;
        private boolean topStatus;
        /**
         * Replies nest one level only: ReplyInfo has no reply list of its own.
         */
        private List<ReplyInfo> replyList;
        /**
         * Transient, so Java serialization and Gson's default settings skip staffInfo and me;
         * after parsing they are null and false until the screen sets them.
         */
        private transient StaffInfo staffInfo;
        private transient boolean me;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getCreateDt() {
            return createDt;
        }

        public void setCreateDt(long createDt) {
            this.createDt = createDt;
        }

        public int getLikeNum() {
            return likeNum;
        }

        public void setLikeNum(int likeNum) {
            this.likeNum = likeNum;
        }

        public boolean isLikeFlag() {
            return likeFlag;
        }

        public void setLikeFlag(boolean likeFlag) {
            this.likeFlag = likeFlag;
        }

        public boolean isTopStatus() {
            return topStatus;
        }

        public void setTopStatus(boolean topStatus) {
            this.topStatus = topStatus;
        }

        public List<ReplyInfo> getReplyList() {
            return replyList;
        }

        public void setReplyList(List<ReplyInfo> replyList) {
            this.replyList = replyList;
        }

        public StaffInfo getStaffInfo() {
            return staffInfo;
        }

        public void setStaffInfo(StaffInfo staffInfo) {
            this.staffInfo = staffInfo;
        }

        /** The creator's profile as it was just updated. */
        public void refreshStaffInfo(StaffInfo staffInfo) {
            // Same effect as setStaffInfo: the profile reference is replaced, nothing is merged.
            this.staffInfo = staffInfo;
        }

        public boolean isMe() {
            return me;
        }

        public void setMe(boolean me) {
            this.me = me;
        }

        /** A reply to a comment. */
        public static class ReplyInfo {
            private int id;
            private String creator;
            private String content;
            private long createDt;
            /**
             * Transient like the comment's own profile and flag, so a parsed reply starts with
             * null and false here.
             */
            private transient StaffInfo staffInfo;
            private transient boolean me;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getCreator() {
                return creator;
            }

            public void setCreator(String creator) {
                this.creator = creator;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public long getCreateDt() {
                return createDt;
            }

            public void setCreateDt(long createDt) {
                this.createDt = createDt;
            }

            public StaffInfo getStaffInfo() {
                return staffInfo;
            }

            public void setStaffInfo(StaffInfo staffInfo) {
                this.staffInfo = staffInfo;
            }

            /** The creator's profile as it was just updated. */
            public void refreshStaffInfo(StaffInfo staffInfo) {
                // Same effect as setStaffInfo on the reply: the reference is replaced, not merged.
                this.staffInfo = staffInfo;
            }

            public boolean isMe() {
                return me;
            }

            public void setMe(boolean me) {
                this.me = me;
            }
        }
    }
}
