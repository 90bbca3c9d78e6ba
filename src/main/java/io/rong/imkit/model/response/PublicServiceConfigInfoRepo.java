/*
 * Plain bean for a public service item's interaction data: an id pair, several on/off flags, view,
 * like and comment counts, and a favourite id. Each is read and written through a getter and
 * setter that only store and return the value.
 */
package io.rong.imkit.model.response;

public class PublicServiceConfigInfoRepo {
    private int logId;
    private String logUid;
    /**
     * The flags are independent fields. Nothing in this class ties likeStatus to likeFlag or keeps
     * any count in step with a flag.
     */
    private boolean likeStatus;
    private boolean commentStatus;
    private boolean forwardStatus;
    private boolean collectFlag;
    /**
     * Counts start at 0, flags at false and the string fields at null until set. The setters
     * accept any value, including negatives.
     */
    private int lookNum;
    private int likeNum;
    private int commentNum;
    private boolean likeFlag;
    private String favId;

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public String getLogUid() {
        return logUid;
    }

    public void setLogUid(String logUid) {
        this.logUid = logUid;
    }

    public boolean isLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(boolean likeStatus) {
        this.likeStatus = likeStatus;
    }

    public boolean isCommentStatus() {
        return commentStatus;
    }

    public void setCommentStatus(boolean commentStatus) {
        this.commentStatus = commentStatus;
    }

    public boolean isForwardStatus() {
        return forwardStatus;
    }

    public void setForwardStatus(boolean forwardStatus) {
        this.forwardStatus = forwardStatus;
    }

    public boolean isCollectFlag() {
        return collectFlag;
    }

    public void setCollectFlag(boolean collectFlag) {
        this.collectFlag = collectFlag;
    }

    public int getLookNum() {
        return lookNum;
    }

    public void setLookNum(int lookNum) {
        this.lookNum = lookNum;
    }

    public int getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public boolean isLikeFlag() {
        return likeFlag;
    }

    public void setLikeFlag(boolean likeFlag) {
        this.likeFlag = likeFlag;
    }

    public String getFavId() {
        return favId;
    }

    public void setFavId(String favId) {
        this.favId = favId;
    }
}
