/*
 * Carries one weekly-report search hit: title, highlighted content, author id and nickname, period
 * label, report id and update time. It is a plain holder with a getter and setter per field and no
 * logic. weeklyId and updateTime are primitive longs that stay 0 when never set, while the string
 * fields stay null.
 */
package io.rong.imkit.model.internal;

public class InternaWeekSearchInfo {
    //交流通标题
    private String title;
    //高亮搜索内容
    private String highLightContent;
    //用户ID
    private String userName;
    //用户昵称
    private String nickName;
    //周报期间
    private String periodName;
    //历史周报id
    private long weeklyId;
    //周报更新时间
    private long updateTime;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHighLightContent() {
        return highLightContent;
    }

    public void setHighLightContent(String highLightContent) {
        this.highLightContent = highLightContent;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public long getWeeklyId() {
        return weeklyId;
    }

    public void setWeeklyId(long weeklyId) {
        this.weeklyId = weeklyId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
