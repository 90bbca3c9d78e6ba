/*
 * Lists the weekly-report navigation actions, each with a one-character id, a display name and an
 * icon drawable id. -1 marks the actions that have no drawable. Enum constants are single shared
 * instances, so a setter changes the value that every later reader of that constant sees.
 */
package cn.rongcloud.rce.kit.ui.web;

import cn.rongcloud.rce.kit.R;

public enum WebNaviAction {
    WEEKLY_INPORT('1', "导入周报", -1),
    WEEKLY_SEARCH('2', "搜索", R.drawable.comm_ic_actionbar_search),
    WEEKLY_CALENDAR('3', "日历", R.drawable.comm_ic_actionbar_calendar),
    WEEKLY_WRITE('4', "写周报", -1),;

    char actionId;
    String actionName;
    int actionResourceId;

    WebNaviAction(char actionId, String actionName, int actionResourceId) {
        this.actionId = actionId;
        this.actionName = actionName;
        this.actionResourceId = actionResourceId;
    }

    public char getActionId() {
        return actionId;
    }

    public void setActionId(char actionId) {
        this.actionId = actionId;
    }

    public int getActionResourceId() {
        return actionResourceId;
    }

    public void setActionResourceId(int actionResourceId) {
        this.actionResourceId = actionResourceId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
}
