/*
 * Carries extra staff attributes as public fields, with no accessors or logic.
 */
package io.rong.imkit.model;

import java.util.List;

public class StaffExtraInfo {
    public String workPlaceCode;
    public String workPlaceName;
    public String deptCode;
    public String deptName;
    public String desc;
    public int sex;
    /**
     * These Boolean wrappers default to null, unlike the int fields, so an unset flag differs from
     * an explicit false.
     */
    public Boolean showPortrait;
    public Boolean showChatBox;
    public Boolean supportSearch;
    public String userCategory;
    public String bpName; //内部
    public String agentCreator; //内部
    public String agentCreatorName;
    public String userName;
    public String addressBookAuth;
    public String superior;
    public List<String> promptWords;
    public List<String> customerNos;
    public Boolean setNoDisturb;
    /**
     * Starts at -1, outside the RobotCategory constants, so RobotCategoryHelper.getDescResId
     * returns -1 for it until a category is set.
     */
    public int robotCategory = -1;
    public List<String> messageTypes;
    public Boolean showLoading;
}
