/*
 * Fixed set of navigation-bar actions for web pages. Each action has a one-character id, a label
 * and a drawable resource id, with getters and setters for each.
 */
package cn.rongcloud.web;

import cn.rongcloud.common.R;

public enum BaseWebNaviAction {

    /**
     * The text entries carry -1 instead of a drawable resource id.
     */
    TEXT_IMPORT('1', "导入周报", -1),
    ICON_SEARCH('2', "搜索", R.drawable.comm_ic_actionbar_search),
    ICON_CALENDAR('3', "日历", R.drawable.comm_ic_actionbar_calendar),
    TEXT_WRITE('4', "写周报", -1),
    T5T_WRITE('5', "写T5T", -1),
    IMPORT_T5T('6', "导入T5T", -1);

    BaseWebNaviAction(char actionId, String actionName, int actionResourceId) {
        this.actionId = actionId;
        this.actionName = actionName;
        this.actionResourceId = actionResourceId;
    }

    /**
     * Enum constants are shared single instances, so a setter call changes the value for every
     * user of that constant across the app.
     */
    char actionId;
    String actionName;
    int actionResourceId;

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
