/*
 * Holds one receiver of a pin: ids, name, portrait URL, confirmation flag and time, plus a
 * StaffInfo reference that is set separately.
 */
package io.rong.imkit.model;

/**
 * 待办接收人信息
 */
public class PinReceiverInfo {
    private String pin_uid;
    private String receiver_uid;
    private String name;
    private boolean is_confirmed;
    private String portrait_url;
    private long confirm_dt;

    // 群成员中还需使用StaffInfo的内容
    private StaffInfo staffInfo;

    /**
     * staffInfo is not derived from the other fields; it stays null until setStaffInfo is called,
     * and the name or portrait here need not match it.
     */
    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }

    public String getPinUid() {
        return pin_uid;
    }

    public void setPinUid(String pinId) {
        this.pin_uid = pinId;
    }

    public String getReceiverUid() {
        return receiver_uid;
    }

    public void setReceiverUid(String receiverId) {
        this.receiver_uid = receiverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portrait_url = portraitUrl;
    }

    /**
     * Reads is_confirmed, while getConfirmTime reads confirm_dt; no code here links the flag and
     * the time.
     */
    public boolean getConfirmed() {
        return is_confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.is_confirmed = confirmed;
    }

    public long getConfirmTime() {
        return confirm_dt;
    }

    public void setConfirmTime(long confirmTime) {
        this.confirm_dt = confirmTime;
    }
}
