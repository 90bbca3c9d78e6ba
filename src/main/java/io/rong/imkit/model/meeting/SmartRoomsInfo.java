package io.rong.imkit.model.meeting;

/**
 * A meeting room device that can be invited into a video meeting.
 */
public class SmartRoomsInfo {

    private String loginId;
    private String name;
    /**
     * 1 when the room is online.
     */
    private int status;

    public String getLoginId() {
        return loginId;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
