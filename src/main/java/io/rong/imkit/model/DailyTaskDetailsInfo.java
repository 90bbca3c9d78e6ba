package io.rong.imkit.model;

/**
 * A daily task that pops up on the phone (/rce-app daily task details), as the server sends it and
 * t_daily_task stores it. content is JSON (DailyTaskDetailsContentInfo).
 */
public class DailyTaskDetailsInfo {

    private long id;
    private long taskId;
    private long startTime;
    private long endTime;
    /**
     * 1 when the task was read.
     */
    private int status;
    private int priority;
    private int showForm;
    private String content;
    /**
     * True when the task pops up on phones.
     */
    private boolean mobilePopUp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getShowForm() {
        return showForm;
    }

    public void setShowForm(int showForm) {
        this.showForm = showForm;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isMobilePopUp() {
        return mobilePopUp;
    }

    public void setMobilePopUp(boolean mobilePopUp) {
        this.mobilePopUp = mobilePopUp;
    }
}
