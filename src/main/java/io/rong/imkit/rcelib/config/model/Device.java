/*
 * Holds the robot id used for device management, read from the key device_manage_robot_id.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("device_manage_robot_id")
    private String deviceRobotId;

    public String getDeviceRobotId() {
        return deviceRobotId;
    }

    public void setDeviceRobotId(String deviceRobotId) {
        this.deviceRobotId = deviceRobotId;
    }

}
