/*
 * Holds the body returned by requestDailyRemindTask: overdue, today and total task counts, plus
 * whether daily reminders are switched on. Each field has a plain getter and setter.
 */
package cn.rongcloud.rce.kit.ui.task.model;

/**
 * 获取每日提醒任务数量的返回对象
 */
public class DailyRemindTaskModel  {

    /**
     * 过期任务数
     */
    private int overdueTaskNum;

    /**
     * 今日任务数
     */
    private int todayTaskNum;

    /**
     * 任务总数
     */
    private int totalTaskNum;

    /**
     * 是否开启每日提醒
     */
    private boolean openDailyRemind;

    /**
     * Fields not filled in keep Java defaults, so counts read as 0 and the switch as false.
     */
    public boolean isOpenDailyRemind() {
        return openDailyRemind;
    }

    public void setOpenDailyRemind(boolean openDailyRemind) {
        this.openDailyRemind = openDailyRemind;
    }

    public int getOverdueTaskNum() {
        return overdueTaskNum;
    }

    public void setOverdueTaskNum(int overdueTaskNum) {
        this.overdueTaskNum = overdueTaskNum;
    }

    public int getTodayTaskNum() {
        return todayTaskNum;
    }

    public void setTodayTaskNum(int todayTaskNum) {
        this.todayTaskNum = todayTaskNum;
    }

    public int getTotalTaskNum() {
        return totalTaskNum;
    }

    public void setTotalTaskNum(int totalTaskNum) {
        this.totalTaskNum = totalTaskNum;
    }
}
