/*
 * Group-invite settings: an expiry value read as a long and the id of the approval robot.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class Group {

    @SerializedName("group_invite_expire_time")
    private long expireTime; // 过期时间
    @SerializedName("group_invite_robot_id")
    private String robotId; // 群邀请审批助手mapId

    public long getExpireTime() {
        // Zero when the key is missing; the unit is not stated in this class.
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * The accessors say ApprovalRobotId while the field and JSON key say robot id; both name the
     * same value.
     */
    public void setApprovalRobotId(String id){
        this.robotId = id;
    }

    public String getApprovalRobotId(){
        return robotId;
    }
}
