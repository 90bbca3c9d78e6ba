package io.rong.imkit.model.meeting;

/**
 * A video meeting in the user's meeting records: what it is, when it ran and how to join it. The
 * record lists also use entries with id 0 as section headers.
 */
public class OnlineMeetingHistories {

    private int id;
    private String title;
    private long begin;
    private long end;
    /**
     * MeetingEnum status code.
     */
    private int status;
    private int bizType;
    private String meetingNo;
    private String mrId;
    private String joinPwd;
    private int posStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public int getStatus() {
        return status;
    }

    public int getBizType() {
        return bizType;
    }

    public String getMeetingNo() {
        return meetingNo;
    }

    public String getMrId() {
        return mrId;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public int getPosStatus() {
        return posStatus;
    }

    public void setPosStatus(int posStatus) {
        this.posStatus = posStatus;
    }
}
