/*
 * Holds the robot id behind the file-transfer helper, read from file_transfer_robot_id; null when
 * absent.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 开启文件助手robotid
 */
public class FileTransferHelper {
    @SerializedName("file_transfer_robot_id")
    private String robotId;

    public void setRobotId(String id){
        this.robotId = id;
    }

    public String getRobotId(){

        return robotId;
    }
}
